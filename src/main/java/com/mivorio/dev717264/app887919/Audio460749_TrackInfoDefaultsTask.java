/*
 * Shows track-info dialog 2 for one item without using looked-up metadata. The activity's
 * track-info fields are reset, then filled from the item or with blanks, and pushed to the views
 * before the dialog is shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460749_TrackInfoDefaultsTask implements Runnable {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749_TrackInfoDefaultsTask(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills only title and URL from the item and blanks the rest. Unlike the track-info
        // listener, prepareTrackInfoDialog runs here before the fields are set.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoDescription = "";
        this.audio.trackInfoUrl = this.item.uri;
        this.audio.updateTrackInfoViews();
        // Set only after the views already hold this item's values, and just before showDialog(2).
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
