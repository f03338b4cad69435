package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track fields from the item and trackInfo, then shows dialog 2. A null
 * trackInfo blanks artist, album and genre so values from an earlier track do not remain.
 */
final class Audio460678$17 implements TrackInfoListener {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678$17(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio460678.access$4900(this.activity);
        this.activity.title = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackNotes = "";
        this.activity.description = this.item.description;
        Audio460678.access$4700(this.activity);
        this.activity.infoLoaded = true;
        Audio460678.access$5100(this.activity);
        this.activity.showDialog(2);
    }
}
