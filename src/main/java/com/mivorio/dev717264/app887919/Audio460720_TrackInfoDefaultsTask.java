/*
 * Builds the fallback track-info view for one AudioItem. It clears the shared trackInfo fields on
 * the Audio460720 activity, keeps only the item's title and uri, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and url filled in, all other fields empty.
 */
final class Audio460720_TrackInfoDefaultsTask implements Runnable {
    final AudioItem item;
    final Audio460720 audio;

    Audio460720_TrackInfoDefaultsTask(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // On this path prepareTrackInfoDialog runs before the fields are filled. The listener
        // calls it after filling them.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // Explicit empty strings, not nulls, stand in for every field the item itself cannot
        // supply.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoUrl = this.item.uri;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
