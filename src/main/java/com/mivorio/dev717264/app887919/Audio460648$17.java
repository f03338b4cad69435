package com.mivorio.dev717264.app887919;

/**
 * Fills the info fields from the track info and shows dialog 2 in place of dialog 3.
 */
final class Audio460648$17 implements TrackInfoListener {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem val$item;

    Audio460648$17(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.audio.removeDialog(3);
        Audio460648.access$4900(this.audio);
        this.audio.infoTitle = this.val$item.title;
        // A null result clears artist, album and genre, so values left from an earlier track are
        // not shown.
        if (ti != null) {
            this.audio.infoArtist = ti.artist;
            this.audio.infoAlbum = ti.album;
            this.audio.infoGenre = ti.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoDetails = "";
        this.audio.infoDescription = this.val$item.description;
        Audio460648.access$4700(this.audio);
        // Every info field is assigned before infoReady is set and dialog 2 is shown.
        this.audio.infoReady = true;
        Audio460648.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
