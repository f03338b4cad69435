/*
 * Runnable that opens dialog 2 with no tag data. It closes dialog 3 and resets the fields, then
 * fills the title and description from the item, blanks the rest and refreshes the views.
 */
package com.mivorio.dev717264.app887919;

final class Audio460565_TrackInfoDefaultsTask implements Runnable {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565_TrackInfoDefaultsTask(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same details as a track-info result, but with no info: only the title and description
        // come from the item.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        // Genre and comment are blanked here, the same fields the listener fills for this screen.
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        // This is called only after all fields are assigned, so the views show these values.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
