package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {
    private Audio460671 this$0;
    private AudioItem track;
    
    TrackInfoCallback(final Audio460671 this$0, final AudioItem track) {
        this.this$0 = this$0;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and track dialogs are cleared before dialog 2 is shown with the
        // gathered info.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackDialogs();
        this.this$0.trackInfoTitle = this.track.title;
        // Without track info, artist, album and year are blank. Title and description always come
        // from the track itself.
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
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.track.description;
        this.this$0.applyTrackInfo();
        // The ready flag is set after applyTrackInfo and before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        this.this$0.resetPlayback();
        this.this$0.showDialog(2);
    }
}
