/*
 * Turns a finished lookup for one item into dialog 2. It removes dialog 3 and clears the dialog
 * variables, then fills the fields from the TrackInfo result and the item's title and description.
 */
package com.mivorio.dev717264.app887919;

final class Audio460667_TrackInfoDialogListener implements TrackInfoListener {
    final Audio460667 activity;
    final AudioItem item;

    Audio460667_TrackInfoDialogListener(final Audio460667 activity, final AudioItem item1) {
        this.activity = activity;
        this.item = item1;
    }

    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearDialogVariables();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog; artist, album and year then become empty
        // strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.checkTrackDialogVariables();
        this.activity.showingTrackInfo = true;
        // Progress-dialog variables are cleared here after the flag is set, whereas the show
        // runnable clears them before filling fields.
        this.activity.clearProgressDialogVariables();
        this.activity.showDialog(2);
    }
}
