package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio460686_TrackInfoDefaultsTask implements Runnable {
    final Audio460686 this$0;
    final AudioItem val$item;
    
    Audio460686_TrackInfoDefaultsTask(final Audio460686 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Blanked so artist, album, year and shoutcast values from an earlier item do not remain.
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
