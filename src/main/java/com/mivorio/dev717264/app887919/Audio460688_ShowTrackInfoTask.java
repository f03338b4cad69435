package com.mivorio.dev717264.app887919;

/**
 * A {@link Runnable} implementation which shows the track information of an
 * {@link AudioItem} without further details in an {@link Audio460688} instance.
 */

final class Audio460688_ShowTrackInfoTask implements Runnable {
    final Audio460688 activity;
    final AudioItem item;

    Audio460688_ShowTrackInfoTask(final Audio460688 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove the progress indicator
        activity.removeDialog(3);

        // Show the screen
        activity.clearTrackInfoDisplay();
        // Here prepareTrackInfoView runs before the fields are filled, unlike in
        // Audio460688_TrackInfoCallback. Only the title and description carry values.
        activity.prepareTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";

        // Track description
        activity.trackInfoDescription = item.description;
        activity.loadTrackInfoLayout();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
