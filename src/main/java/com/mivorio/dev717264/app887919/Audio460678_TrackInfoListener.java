/*
 * Callback that turns one track info result into the contents of dialog 2 for a single captured
 * Audio460678 item. It writes directly into the activity's track info fields and shares them with
 * every other task that sets them. All field writes and the view refresh happen first. Only then
 * are showingTrackInfo, prepareTrackInfoDialog and showDialog called.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track fields from the item and trackInfo, then shows dialog 2. A null
 * trackInfo blanks artist, album and genre so values from an earlier track do not remain.
 */
final class Audio460678_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678_TrackInfoListener(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // The reset runs before the writes, so any field not assigned below keeps only what
        // resetTrackInfo leaves.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        // The comment is cleared on both paths, because trackInfo never supplies it.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
