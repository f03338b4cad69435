package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track info fields from the loaded info and shows the info dialog. Null info
 * gives empty artist, album and year.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio460598 activity;
    final AudioItem track;

    TrackInfoLoadedListener(Audio460598 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        Audio460598.pausePlayer(this.activity);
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
        // Shoutcast text is always cleared, because this path only describes stored tracks.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // All fields are assigned before updateTrackInfoFormatted runs.
        Audio460598.updateTrackInfoFormatted(this.activity);
        this.activity.showingTrackInfo = true;
        Audio460598.updateStatus(this.activity);
        this.activity.showDialog(2);
    }
}
