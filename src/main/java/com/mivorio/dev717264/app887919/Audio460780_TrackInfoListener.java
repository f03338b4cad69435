package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780_TrackInfoListener implements TrackInfoTask.Listener {
    final /* synthetic */ Audio460780 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, the fields are set to empty strings so the dialog does not show
        // values from an earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        // Set before showDialog so the flag is already true when dialog 2 is created.
        this.this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    Audio460780_TrackInfoListener(Audio460780 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
}
