/*
 * Receives track info for one AudioItem, fills the owner's track fields, and shows dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460709$17
    implements TrackInfoListener
{

    final Audio460709 this$0;
    final AudioItem val$item;

    Audio460709$17(Audio460709 audio460709, AudioItem audio_item)
    {
        this$0 = audio460709;
        val$item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.resetPlaybackState();
        this$0.trackTitle = val$item.title;
        // Artist, album and year come from the info when it is present and are blank otherwise;
        // title and description always come from the item.
        if(info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateDisplayedTrackData();
        this$0.showingTrackInfo = true;
        // Dialog state is saved after every track field and the showing flag have been set.
        this$0.saveDialogState();
        this$0.showDialog(2);
    }

}
