package com.mivorio.dev717264.app887919;

final class Audio460565$18 implements Runnable {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565$18(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same details as a track-info result, but with no info: only the title and description
        // come from the item.
        this.audio.removeDialog(3);
        Audio460565.access$4900(this.audio);
        // access$5100 runs here before the fields are set.
        Audio460565.access$5100(this.audio);
        this.audio.detailsTitle = this.item.title;
        this.audio.detailsArtist = "";
        this.audio.detailsAlbum = "";
        this.audio.detailsGenre = "";
        this.audio.detailsComment = "";
        this.audio.detailsDescription = this.item.description;
        Audio460565.access$4700(this.audio);
        this.audio.showingDetails = true;
        this.audio.showDialog(2);
    }
}
