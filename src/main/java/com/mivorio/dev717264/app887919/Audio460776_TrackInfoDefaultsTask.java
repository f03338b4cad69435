/*
 * Runnable that swaps dialog 3 for dialog 2 filled from the item alone: title and description come
 * from the item, while artist, album, year and Shoutcast are blank.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fallback that shows only the item's own title and description, with all looked-up fields blank.
 */
final class Audio460776_TrackInfoDefaultsTask implements Runnable {
    Audio460776_TrackInfoDefaultsTask(final Audio460776 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // prepareTrackInfoDialog is called right after the reset, before any field is set and
        // before showingTrackInfo becomes true.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are updated only after every field is filled.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
    final Audio460776 audio;
    final AudioItem item;
}
