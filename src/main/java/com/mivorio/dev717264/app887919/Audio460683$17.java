package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio460683$17
    implements TrackInfoListener
{

    final Audio460683 this$0;
    final AudioItem val$item;

    Audio460683$17(Audio460683 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio460683.access$4900(this$0);
        // Title and description always come from the item, not from the returned info.
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            // With no info the fields are cleared, so values from the previous track are not
            // shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio460683.access$4700(this$0);
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        Audio460683.access$5100(this$0);
        this$0.showDialog(2);
    }
}
