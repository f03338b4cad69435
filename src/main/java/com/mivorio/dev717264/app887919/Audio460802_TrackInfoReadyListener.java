/*
 * Turns the tags read for one bundled or remote track on the 460802 screen into dialog 2. It fills
 * genre where the other screens fill year, and it leaves trackInfoComment as it was.
 */
package com.mivorio.dev717264.app887919;

final class Audio460802_TrackInfoReadyListener implements TrackInfoTask.Listener {

    final Audio460802 audio;
    final AudioItem item;

    Audio460802_TrackInfoReadyListener(Audio460802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        audio.removeDialog(3);
        // resetTrackInfo does not clear trackInfoGenre, which is why both branches below assign
        // it.
        audio.resetTrackInfo();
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
        // The year is not taken from the result or the item, so it is always blank.
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set only after updateTrackInfoViews has run.
        audio.showingTrackInfo = true;
        // Removes the loading dialog once more, just before the info dialog opens.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
