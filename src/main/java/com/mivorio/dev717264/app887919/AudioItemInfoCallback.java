package com.mivorio.dev717264.app887919;

final class AudioItemInfoCallback implements TrackInfoListener {
    private final AudioItem item;
    final Audio460812 outer;

    AudioItemInfoCallback(Audio460812 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev717264.app887919.TrackInfoListener
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.hideProgressIndicator();
        this.outer.infoTitle = this.item.title;
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.showNowPlayingTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showTrackInfoAutoCloseTimer();
        this.outer.showDialog(2);
    }
}
