/*
 * Fills the info fields of Audio460764 from a track-info result for one AudioItem, replaces dialog
 * 3 with dialog 2, and sets trackInfoShown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460764$17 implements TrackInfoListener {
    final Audio460764 audio;
    final AudioItem item;

    Audio460764$17(Audio460764 audio,AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio460764.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank; genre is always
        // blank, and title and description come from the item, not the result.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoGenre = "";
        this.audio.infoDescription = this.item.description;
        Audio460764.access$4700(this.audio);
        this.audio.trackInfoShown = true;
        Audio460764.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
