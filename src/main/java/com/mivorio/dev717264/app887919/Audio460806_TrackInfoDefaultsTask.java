package com.mivorio.dev717264.app887919;

final class Audio460806_TrackInfoDefaultsTask implements Runnable {
    final AudioItem val$item;
    final Audio460806 this$0;

    Audio460806_TrackInfoDefaultsTask(Audio460806 audio460806, AudioItem audioItem) {
        this.this$0 = audio460806;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Unlike the onTrackInfo path, prepareTrackInfoDialog runs here before the fields are set.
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
