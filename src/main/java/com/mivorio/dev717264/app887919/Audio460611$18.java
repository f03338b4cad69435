package com.mivorio.dev717264.app887919;

/**
 * Shows the item's title and description with empty artist, album and year, after clearing the
 * loading dialog and indicator.
 */
final class Audio460611$18 implements Runnable {
    final Audio460611 this$0;
    final AudioItem val$item;

    Audio460611$18(Audio460611 audio460611, AudioItem audioItem) {
        this.this$0 = audio460611;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLoading();
        // Reset here runs before the fields are filled, so it cannot clear them.
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
