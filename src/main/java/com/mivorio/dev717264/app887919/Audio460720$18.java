package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and url filled in, all other fields empty.
 */
final class Audio460720$18 implements Runnable {
    final AudioItem item;
    final Audio460720 audio;

    Audio460720$18(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio460720.access$4900(this.audio);
        Audio460720.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio460720.access$4700(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
