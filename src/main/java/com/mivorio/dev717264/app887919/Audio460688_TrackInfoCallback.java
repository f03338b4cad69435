package com.mivorio.dev717264.app887919;

/**
 * A {@link TrackInfoListener} implementation which shows the received track information
 * in an {@link Audio460688} instance.
 */

final class Audio460688_TrackInfoCallback implements TrackInfoListener {
    final Audio460688 activity;
    final AudioItem item;

    Audio460688_TrackInfoCallback(final Audio460688 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Remove the progress indicator
        activity.removeDialog(3);

        // Show the track information
        activity.clearTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the screen. Artist, album and year are blanked so values
        // from an earlier track are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        // Track description
        activity.trackInfoDescription = item.description;

        // Load the layout
        activity.loadTrackInfoLayout();

        // Show the screen
        activity.trackInfoShowing = true;
        // All fields are assigned before prepareTrackInfoView and showDialog(2) run.
        activity.prepareTrackInfoView();
        activity.showDialog(2);
    }
}
