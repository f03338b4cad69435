/*
 * Runnable that rebuilds the track-info dialog for one item: it removes dialog 3, resets and
 * prepares the track info, shows only the item's title and description with the other fields
 * blank, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoResetTask implements Runnable {

    final Audio460802 audio;
    final AudioItem item;

    TrackInfoResetTask(Audio460802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
