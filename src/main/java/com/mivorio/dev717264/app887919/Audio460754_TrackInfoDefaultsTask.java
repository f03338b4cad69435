/*
 * Fallback for one item when no metadata is used. It clears the activity's track-info state,
 * writes the item's title and description plus blanks, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class Audio460754_TrackInfoDefaultsTask implements Runnable {

    final Audio460754 audio;

    final AudioItem item;

    Audio460754_TrackInfoDefaultsTask(Audio460754 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The dialog is prepared before the fields are written, unlike the listener, which
        // prepares it after the views are updated.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are updated after every field is set, so none shows an old value.
        audio.updateTrackInfoViews();
        // Raised just before showDialog(2), once the views hold this item's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
