package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780_TrackInfoDefaultsTask implements Runnable {
    final /* synthetic */ Audio460780 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460780_TrackInfoDefaultsTask(Audio460780 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
