package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other info fields empty.
 */
final class Audio460648$18 implements Runnable {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem val$item;

    Audio460648$18(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio460648.access$4900(this.audio);
        Audio460648.access$5100(this.audio);
        // The fields are cleared explicitly so values left from an earlier track are not shown.
        this.audio.infoTitle = this.val$item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoDetails = "";
        this.audio.infoDescription = this.val$item.description;
        Audio460648.access$4700(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
