/*
 * The Audio460651 screen hands out this Runnable as its defaults task; it reads only the item and
 * needs no metadata result.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description; all other track fields are cleared.
 */
final class Audio460651_TrackInfoDefaultsTask implements Runnable {
    final Audio460651 audio;
    final AudioItem item;

    Audio460651_TrackInfoDefaultsTask(Audio460651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The dialog is prepared before the fields are written, unlike the listener, which
        // prepares it after updateTrackInfoViews.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set only after updateTrackInfoViews, just before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
