/*
 * Shows dialog 2 for an item that has no fetched metadata. Dialog 3 is closed and the track info
 * reset before any field is written, and the views are refreshed once all fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460568_TrackInfoDefaultsTask implements Runnable {
    final Audio460568 audio;
    final AudioItem item;

    Audio460568_TrackInfoDefaultsTask(final Audio460568 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;

    }

    /**
     * Fills the track info fields from the item alone, with artist, album, year and shoutcast
     * empty, then shows dialog 2.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Runs before the fields are filled, while Audio460568_TrackInfoListener calls it after
        // updateTrackInfoViews.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
