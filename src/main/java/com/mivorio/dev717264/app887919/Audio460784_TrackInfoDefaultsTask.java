/*
 * Runnable for Audio460784 that shows track-info dialog 2 from an item's own title and
 * description. It removes dialog 3 and resets and prepares the dialog first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460784_TrackInfoDefaultsTask implements Runnable {
    final Audio460784 audio;
    final AudioItem item;
    Audio460784_TrackInfoDefaultsTask(Audio460784 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    /**
     * Shows the track info dialog from the item alone: only title and description are filled, the
     * other fields are blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // Shoutcast is the extra field this screen blanks; the listener also always sets it to an
        // empty string.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
