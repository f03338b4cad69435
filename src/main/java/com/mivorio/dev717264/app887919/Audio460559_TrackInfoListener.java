package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields from the fetched info, then shows dialog 2.
 */
final class Audio460559_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460559 this$0;
    final AudioItem val$item;
    
    Audio460559_TrackInfoListener(final Audio460559 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        }
        else {
            // Null info blanks artist, album and genre, so values from an earlier item are not
            // shown.
            this.this$0.trackInfoGenre = (this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = ""));
        }
        // The comment is always cleared because the tags give none here.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
