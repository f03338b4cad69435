/*
 * Fills the activity's track-info fields from the TrackInfo result and the item's title and
 * description. It then updates the view, sets the flag and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class Audio460572_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio460572 activity;
    final AudioItem item;

    Audio460572_TrackInfoLoadedListener(final Audio460572 audio460572, final AudioItem item) {
        activity = audio460572;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackLookup();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog; artist, album and year then become empty
        // strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showTrackInfo = true;
        // resetTrackInfoDialog runs after the fields, updateTrackInfo and the flag are set, the
        // reverse of Audio460572_ShowTrackInfoTask.
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
