/*
 * Turns fetched TrackMetadata, which may be null, into the track info dialog. It closes dialog 3,
 * resets the fields, and takes title and description from the item and artist, album and year from
 * the metadata. It then blanks shoutcast, refreshes the views, and prepares and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460568_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460568 audio;
    final AudioItem item;

    Audio460568_TrackInfoListener(final Audio460568 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo leaves artist, album and year as empty strings, never null. Title
            // and description always come from the item, not from trackInfo.
            this.audio.trackInfoYear = (this.audio.trackInfoAlbum = (this.audio.trackInfoArtist = ""));
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Called after the views are refreshed and the flag is set, the reverse of the defaults
        // task, which prepares first.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
