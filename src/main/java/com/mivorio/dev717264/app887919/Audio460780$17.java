package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780$17 implements TrackInfoListener {
    final /* synthetic */ Audio460780 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio460780.access$4900(this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, the fields are set to empty strings so the dialog does not show
        // values from an earlier track.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoDetails = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio460780.access$4700(this$0);
        // Set before showDialog so the flag is already true when dialog 2 is created.
        this.this$0.trackInfoRequested = true;
        Audio460780.access$5100(this$0);
        this.this$0.showDialog(2);
    }

    Audio460780$17(Audio460780 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
}
