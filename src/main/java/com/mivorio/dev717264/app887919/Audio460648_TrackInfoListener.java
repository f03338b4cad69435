/*
 * Takes a TrackInfoTask result for one Audio460648 item and copies artist, album and genre into
 * the screen. Title and description are kept from the item, then dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the info fields from the track info and shows dialog 2 in place of dialog 3.
 */
final class Audio460648_TrackInfoListener implements TrackInfoTask.Listener {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem item;

    Audio460648_TrackInfoListener(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata ti) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and genre, so values left from an earlier track are
        // not shown.
        if (ti != null) {
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoAlbum = ti.album;
            // For example, a result with genre "Jazz" sets trackInfoGenre to "Jazz", while a null
            // result leaves it "" instead.
            this.audio.trackInfoGenre = ti.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // This is blank on both branches, because the result never fills the comment field.
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // Every info field is assigned before showingTrackInfo is set and dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        // This runs after the views are updated, whereas the defaults task runs it before any
        // field is set.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
