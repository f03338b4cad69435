/*
 * Handles a track-info lookup for one audio item. It closes dialog 3, fills the outer instance's
 * track, artist, album, year, shoutcast and url fields, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460555$17
    implements TrackInfoListener
{

    final Audio460555 this$0;
    final AudioItem val$fItem;

    Audio460555$17(Audio460555 audio, AudioItem item)
    {
        this$0 = audio;
        val$fItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460555.access$4900(this$0);
        this$0.track = val$fItem.title;
        // A null result still opens the dialog, with the artist, album and year left empty.
        if (trackinfo != null)
        {
            this$0._artist = trackinfo.artist;
            this$0._album = trackinfo.album;
            this$0._year = trackinfo.year;
        } else
        {
            this$0._artist = "";
            this$0._album = "";
            this$0._year = "";
        }
        this$0._shoutcast = "";
        this$0._url = val$fItem.url;
        Audio460555.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460555.access$5100(this$0);
        this$0.showDialog(2);
    }
}
