/*
 * Handles a lookup result for one item. It removes dialog 3, clears old info and fills the fields
 * from the result and the item, then prepares, flags, refreshes and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/** Callback for track info lookup for selected track */
final class Audio460649_TrackInfoCallback implements TrackInfoListener {

    final Audio460649 activity;

    final AudioItem item;

    Audio460649_TrackInfoCallback(final Audio460649 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio460649.clearTrackInfo(activity);
        activity.mTrackInfoTitle = item.title;
        // A null trackInfo is allowed; artist, album and year then become empty strings and the
        // dialog still opens.
        if (trackInfo != null) {
            activity.mTrackInfoArtist = trackInfo.artist;
            activity.mTrackInfoAlbum = trackInfo.album;
            activity.mTrackInfoYear = trackInfo.year;
        }
        else {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        Audio460649.prepareTrackInfo(activity);
        activity.mShowingTrackInfo = true;
        // refreshTrackInfo runs only after mShowingTrackInfo is true and every field holds this
        // item's values.
        Audio460649.refreshTrackInfo(activity);
        activity.showDialog(2);
    }

}
