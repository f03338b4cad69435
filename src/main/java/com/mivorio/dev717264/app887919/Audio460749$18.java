package com.mivorio.dev717264.app887919;

final class Audio460749$18 implements Runnable {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749$18(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills only title and URL from the item and blanks the rest. Unlike the track-info
        // listener, access$5100 runs here before the fields are set.
        this.audio.removeDialog(3);
        Audio460749.access$4900(this.audio);
        Audio460749.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoDescription = "";
        this.audio.infoUrl = this.item.url;
        Audio460749.access$4700(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
