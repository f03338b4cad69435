package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio460683_TrackInfoDefaultsTask
    implements Runnable
{

    final Audio460683 this$0;
    final AudioItem val$item;

    Audio460683_TrackInfoDefaultsTask(Audio460683 audio, AudioItem item)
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
        // Every other field is emptied so nothing from the previous track is left on screen.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
