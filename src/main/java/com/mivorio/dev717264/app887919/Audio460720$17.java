package com.mivorio.dev717264.app887919;

/**
 * Fills the info fields from the track info, then swaps dialog 3 for dialog 2.
 */
final class Audio460720$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio460720 audio;

    Audio460720$17(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio460720.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null info clears artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // The comment is always cleared, whatever info holds.
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio460720.access$4700(this.audio);
        // Set before showDialog(2) is called.
        this.audio.trackInfoShown = true;
        Audio460720.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
