package com.mivorio.dev717264.app887919;

final class Audio460577_TrackInfoDefaultsTask implements Runnable {
    final Audio460577 this$0;
    final AudioItem val$item;

    Audio460577_TrackInfoDefaultsTask(Audio460577 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, but here prepareTrackInfoDialog runs before the fields
        // are filled and before showingTrackInfo is set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
