/*
 * Fills the activity's track-info fields from a lookup result for one item, then shows dialog 2.
 * Title and URL always come from the item, and artist, album and genre come from the metadata when
 * it is present.
 */
package com.mivorio.dev717264.app887919;

final class Audio460749_TrackInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749_TrackInfoListener(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // resetTrackInfo clears the earlier state before any field is written, so only values set
        // below reach the views.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier track are not
        // kept.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoGenre = trackInfo.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // Description is blank for every result, null or not.
        this.audio.trackInfoDescription = "";
        this.audio.trackInfoUrl = this.item.uri;
        this.audio.updateTrackInfoViews();
        // showingTrackInfo is set only after every info field is filled, and before showDialog(2).
        this.audio.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views are set, which is the reverse of
        // the defaults task.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
