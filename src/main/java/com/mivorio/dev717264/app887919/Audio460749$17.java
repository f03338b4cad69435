package com.mivorio.dev717264.app887919;

final class Audio460749$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749$17(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio460749.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier track are not
        // kept.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoDescription = "";
        this.audio.infoUrl = this.item.url;
        Audio460749.access$4700(this.audio);
        // trackInfoReady is set only after every info field is filled, and before showDialog(2).
        this.audio.trackInfoReady = true;
        Audio460749.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
