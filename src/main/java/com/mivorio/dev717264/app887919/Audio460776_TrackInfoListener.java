/*
 * Combines one lookup result with the item fixed at construction: title and description come from
 * the item, and artist, album and year come from the metadata when present.
 */
package com.mivorio.dev717264.app887919;

/**
 * Track info callback: it removes dialog 3, resets the lookup and fills the track info fields
 * before showing dialog 2.
 */
final class Audio460776_TrackInfoListener implements TrackInfoTask.Listener {
    Audio460776_TrackInfoListener(final Audio460776 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The metadata's own title is never read; the item title is used on both branches.
        this.audio.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the metadata.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // showingTrackInfo is set after the views are updated and before prepareTrackInfoDialog,
        // the reverse of the defaults task's order.
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
    
    final Audio460776 audio;
    final AudioItem item;
}
