/*
 * Completes a track info lookup for one item. It stops loading, fills the activity's track info
 * fields from the result and the item, updates the display, resets the dialog and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460727_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        Audio460727.stopTrackInfoLoading(outer);
        outer.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year. Shoutcast is empty in both cases, and
        // title and description always come from the item.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460727.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio460727.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    private final Audio460727 outer;
    private final AudioItem item;

    Audio460727_TrackInfoCallback(Audio460727 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
