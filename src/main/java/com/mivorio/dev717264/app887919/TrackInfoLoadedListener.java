/*
 * When a TrackInfoTask finishes, clears the activity's pending task and item, copies the track's
 * title and description plus any metadata into its fields, resets the scroll position, and opens
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoLoadedListener implements TrackInfoTask.Listener {
    final Audio460598 activity;
    final AudioItem track;

    TrackInfoLoadedListener(Audio460598 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.track.title;
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
