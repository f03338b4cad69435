/*
 * Fills the Audio460705 detail fields from the track info received for one AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460705$17 implements TrackInfoListener {
    final Audio460705 audio;
    final AudioItem item;

    Audio460705$17(Audio460705 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio460705.access$4900(audio);
        audio.detailTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings; the title and URL always come from the item.
        if (trackinfo != null) {
            audio.detailArtist = trackinfo.artist;
            audio.detailAlbum = trackinfo.album;
            audio.detailYear = trackinfo.year;
        } else {
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailYear = "";
        }
        audio.detailComment = "";
        audio.detailUrl = item.url;
        Audio460705.access$4700(audio);
        // detailsLoaded is set only after every detail field has been assigned.
        audio.detailsLoaded = true;
        Audio460705.access$5100(audio);
        audio.showDialog(2);
    }
}
