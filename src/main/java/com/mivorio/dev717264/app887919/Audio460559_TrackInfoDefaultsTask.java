package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the item's title and description, and blanks artist, album,
 * genre and comment.
 */
final class Audio460559_TrackInfoDefaultsTask implements Runnable {
    final Audio460559 this$0;
    final AudioItem val$item;
    
    Audio460559_TrackInfoDefaultsTask(final Audio460559 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoGenre = (this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = ""));
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
