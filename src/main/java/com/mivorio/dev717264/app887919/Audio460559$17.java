package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields from the fetched info, then shows dialog 2.
 */
final class Audio460559$17 implements TrackInfoListener {
    final Audio460559 this$0;
    final AudioItem val$item;
    
    Audio460559$17(final Audio460559 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio460559.access$4900(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            // Null info blanks artist, album and genre, so values from an earlier item are not
            // shown.
            this.this$0.infoGenre = (this.this$0.infoAlbum = (this.this$0.infoArtist = ""));
        }
        // The comment is always cleared because TrackInfo supplies none here.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio460559.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio460559.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
