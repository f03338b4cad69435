/*
 * Opens dialog 2 from the item's title and description only. It removes dialog 3 and calls
 * Audio460649's static clearTrackInfo and refreshTrackInfo helpers. It then blanks artist, album,
 * year and shoutcast, prepares, flags and shows.
 */
package com.mivorio.dev717264.app887919;

/** Runnable to display track info */
final class Audio460649_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;

    final Audio460649 activity;

    Audio460649_ShowTrackInfoRunnable(final Audio460649 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio460649.clearTrackInfo(activity);
        // Refreshes before the fields below are set, unlike Audio460649_TrackInfoCallback, which refreshes
        // after filling them.
        Audio460649.refreshTrackInfo(activity);
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        // prepareTrackInfo follows every field assignment, so it sees the blanked values.
        Audio460649.prepareTrackInfo(activity);
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
