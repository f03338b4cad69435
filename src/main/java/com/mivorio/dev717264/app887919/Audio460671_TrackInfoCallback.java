package com.mivorio.dev717264.app887919;

final class Audio460671_TrackInfoCallback implements TrackInfoTask.Listener {
    private Audio460671 this$0;
    private AudioItem track;
    
    Audio460671_TrackInfoCallback(final Audio460671 this$0, final AudioItem track) {
        this.this$0 = this$0;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed and the track info state is reset before dialog 2 is shown with the
        // gathered info.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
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
        this.this$0.updateTrackInfoViews();
        // The showing flag is set after updateTrackInfoViews and before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
