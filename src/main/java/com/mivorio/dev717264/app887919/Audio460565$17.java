package com.mivorio.dev717264.app887919;

final class Audio460565$17 implements TrackInfoListener {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565$17(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before the details are filled in.
        this.audio.removeDialog(3);
        Audio460565.access$4900(this.audio);
        this.audio.detailsTitle = this.item.title;
        if (info != null) {
            this.audio.detailsArtist = info.artist;
            this.audio.detailsAlbum = info.album;
            this.audio.detailsGenre = info.genre;
        }
        else {
            this.audio.detailsArtist = "";
            this.audio.detailsAlbum = "";
            this.audio.detailsGenre = "";
        }
        // The comment is always cleared, whether or not info was found.
        this.audio.detailsComment = "";
        this.audio.detailsDescription = this.item.description;
        Audio460565.access$4700(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.showingDetails = true;
        Audio460565.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
