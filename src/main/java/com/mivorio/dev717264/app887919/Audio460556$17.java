package com.mivorio.dev717264.app887919;

/**
 * Closes dialog 3, fills Audio460556's track fields from val$item and trackinfo, then shows dialog
 * 2.
 */
final class Audio460556$17
    implements TrackInfoListener
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556$17(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460556.access$4900(this$0);
        this$0.track = val$item.title;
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
        this$0._url = val$item.url;
        Audio460556.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio460556.access$5100(this$0);
        this$0.showDialog(2);
    }
}
