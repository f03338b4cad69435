package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio460683$18
    implements Runnable
{

    final Audio460683 this$0;
    final AudioItem val$item;

    Audio460683$18(Audio460683 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio460683.access$4900(this$0);
        Audio460683.access$5100(this$0);
        this$0.trackTitle = val$item.title;
        // Every other field is emptied so nothing from the previous track is left on screen.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio460683.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
