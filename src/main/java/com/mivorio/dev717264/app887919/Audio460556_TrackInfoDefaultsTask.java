package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the title and URL and all other fields blanked. Here prepareTrackInfoDialog runs
 * before the fields are set.
 */
final class Audio460556_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556_TrackInfoDefaultsTask(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoUrl = val$item.uri;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
