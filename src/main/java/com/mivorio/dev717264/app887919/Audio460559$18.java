package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the item's title and description, and blanks artist, album,
 * genre and comment.
 */
final class Audio460559$18 implements Runnable {
    final Audio460559 this$0;
    final AudioItem val$item;
    
    Audio460559$18(final Audio460559 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio460559.access$4900(this.this$0);
        Audio460559.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio460559.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
