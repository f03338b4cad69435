/*
 * Runnable that shows Audio460619's track-info dialog with no metadata. It clears the pending
 * lookup state itself instead of calling resetTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460619_TrackInfoDefaultsTask implements Runnable {
    final Audio460619 audio;
    final AudioItem item;

    Audio460619_TrackInfoDefaultsTask(Audio460619 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata. It shows the item's title and description with the other
        // fields empty.
        audio.removeDialog(3);
        // Both fields are nulled directly, and this screen calls neither updateTrackInfoViews nor
        // prepareTrackInfoDialog before showing the dialog.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0, so each item's info starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
