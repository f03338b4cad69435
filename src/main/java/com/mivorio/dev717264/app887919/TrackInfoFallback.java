/*
 * Runs against Audio460598 to show the track-info dialog using only the AudioItem's title and
 * description.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoFallback implements Runnable {
    final Audio460598 activity;
    final AudioItem track;

    TrackInfoFallback(Audio460598 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        // It closes dialog 3, clears metadataTask and pendingItem, blanks the other info fields,
        // resets the scroll to 0, and opens dialog 2.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
