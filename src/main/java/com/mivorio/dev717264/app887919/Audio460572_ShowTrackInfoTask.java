/*
 * Opens dialog 2 with only the item's own text, after removing dialog 3; artist, album, year and
 * shoutcast are blanked.
 */
package com.mivorio.dev717264.app887919;

/**
 * Display the item title and description.
 */
final class Audio460572_ShowTrackInfoTask implements Runnable {
    final Audio460572 activity;
    final AudioItem item;

    Audio460572_ShowTrackInfoTask(final Audio460572 audio460572, final AudioItem item) {
        activity = audio460572;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // cancelTrackLookup and resetTrackInfoDialog run before the fields are set;
        // Audio460572_TrackInfoLoadedListener resets after filling them instead.
        activity.cancelTrackLookup();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
