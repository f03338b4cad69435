/*
 * Fills Audio460741's track-info fields for one AudioItem from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460741$17 implements TrackInfoListener {
    final Audio460741 this$0;
    final AudioItem val$a;
    
    Audio460741$17(final Audio460741 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null TrackInfo sets artist, album and year to empty strings so no values from an
        // earlier track remain; title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Views are refreshed and the flag set before the dialog is prepared and shown.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
