/*
 * Fills the audio track-info fields and shows dialog 2, taking title and description from the item
 * and artist, album and year from info, or blanks when info is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460668$17 implements TrackInfoListener {
    final Audio460668 audio;
    final AudioItem item;

    Audio460668$17(Audio460668 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Fields and views are set, and showingTrackInfo is true, before the dialog is prepared
        // and shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
