package com.mivorio.dev717264.app887919;

final class Audio460568$18 implements Runnable {
    final Audio460568 audio;
    final AudioItem item;

    Audio460568$18(final Audio460568 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;

    }

    /**
     * Fills the track info fields from the item alone, with artist, album, year and shoutcast
     * empty, then shows dialog 2.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio460568.access$4900(this.audio);
        Audio460568.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio460568.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
