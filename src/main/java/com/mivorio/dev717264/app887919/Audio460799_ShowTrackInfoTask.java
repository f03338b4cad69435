/*
 * Runnable that, on an Audio460799 screen, closes dialog 3, fills the track-info fields for one
 * item with no fetched metadata, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Same sequence as Audio460799_TrackInfoReadyListener, but with no metadata. Artist, album, genre
 * and comment are always emptied.
 */
final class Audio460799_ShowTrackInfoTask implements Runnable {
    final Audio460799 audio;
    final AudioItem item;

    Audio460799_ShowTrackInfoTask(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here this runs before the track fields are set, unlike in the listener.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        // Description comes from the item, so title and description are the only tags that are not
        // blank.
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
