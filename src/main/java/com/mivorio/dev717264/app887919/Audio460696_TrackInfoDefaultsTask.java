/*
 * Runnable that opens Audio460696's dialog 2 without metadata: after dialog 3 is removed and the
 * fields are reset, the uri is copied from the item and the title, artist, album and description
 * are blanked.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info with the audio item's own data only.
 */
final class Audio460696_TrackInfoDefaultsTask implements Runnable {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696_TrackInfoDefaultsTask(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Unlike the info-loaded callback, prepareTrackInfoDialog runs here before the track
        // fields are filled. Only the uri comes from the item.
        audio.resetTrackInfo();

        audio.prepareTrackInfoDialog();

        // copy the item uri to the instance item
        audio.trackInfoUrl = item.uri;

        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoDescription = "";
        // Runs after all five assignments, so any field it reads holds the values set here.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
