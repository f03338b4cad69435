/*
 * Success path of the track-info lookup for Audio460757. One item's fields are rebuilt from the
 * item and, when present, from the metadata, and then the views and dialog 2 follow in a fixed
 * order.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track info fields from a lookup and then shows dialog 2.
 */
final class Audio460757_TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio460757 activity;
    final AudioItem item;

    Audio460757_TrackInfoCallback(Audio460757 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed and the earlier state is reset before any field is written.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // When info is null, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The comment is always blank and the description always comes from the item, whatever
        // info holds.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        // All fields are set before updateTrackInfoViews() and showDialog(2) so the dialog shows
        // this track's values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Prepared only after the views and the flag are set, unlike
        // Audio460757_ShowTrackInfoRunnable.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
