package com.mivorio.dev717264.app887919;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio460802 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio460802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio460802.finishTrackInfoRequest(audio);
        audio.trackInfoTitle = item.title;
        // A null result still reaches showDialog(2), with artist, album and genre blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // Neither the result nor the item supplies a year, so it is always blank.
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
        Audio460802.applyTrackInfo(audio);
        // Set only after applyTrackInfo has copied the fields.
        audio.trackInfoAvailable = true;
        Audio460802.resetTrackInfoRequest(audio);
        audio.showDialog(2);
    }

}
