/*
 * The Audio460648 screen hands out this Runnable as its defaults task; it needs no metadata and
 * reads only the item's title and description.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other info fields empty.
 */
final class Audio460648_TrackInfoDefaultsTask implements Runnable {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem item;

    Audio460648_TrackInfoDefaultsTask(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // This is called before the fields are set, unlike the listener path, which calls it after
        // updateTrackInfoViews.
        this.audio.prepareTrackInfoDialog();
        // The fields are cleared explicitly so values left from an earlier track are not shown.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        // This screen clears genre and comment beside artist and album; no year or Shoutcast field
        // is touched here.
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
