/*
 * Receives a TrackInfoTask result for one Audio460610 item and writes it, with the item's own
 * fields, into the activity's track-info state. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460610_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460610 outer;

    private final AudioItem item;

    Audio460610_TrackInfoListener(Audio460610 audio, AudioItem audioItem) {
        super();
        outer = audio;

        item = audioItem;
    }

    /**
     * The info dialog is shown even when trackInfo is null, with artist, album and year left
     * blank. The title and description always come from the item.
     */
    @Override public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Blanked on both branches, because no fetched value feeds it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Follows updateTrackInfoViews here, the reverse of the order in the defaults task.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
