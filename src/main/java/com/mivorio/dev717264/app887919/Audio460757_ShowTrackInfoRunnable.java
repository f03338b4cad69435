/*
 * Fallback for one item. The activity's track-info state is reset, dialog 2 is prepared, the
 * fields are filled from the item or with blanks, and the views are refreshed before
 * showingTrackInfo is raised and the dialog is shown.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog without a lookup: only the title and description come from the item,
 * and every other field is blanked.
 */
final class Audio460757_ShowTrackInfoRunnable implements Runnable {
    final Audio460757 activity;
    final AudioItem item;

    Audio460757_ShowTrackInfoRunnable(Audio460757 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Prepared before the fields are set, the reverse of Audio460757_TrackInfoCallback.
        activity.prepareTrackInfoDialog();
        // The fields are set before updateTrackInfoViews() so the dialog shows this item rather
        // than an earlier one.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The comment field is blanked as well, matching the callback.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Raised after the views are updated and just before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
