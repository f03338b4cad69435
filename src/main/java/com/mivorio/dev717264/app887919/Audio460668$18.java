/*
 * Replaces dialog 3 with track-info dialog 2, showing only the item's title and description and
 * leaving the other fields blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460668$18 implements Runnable {
    final Audio460668 audio;
    final AudioItem item;

    Audio460668$18(Audio460668 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Unlike the TrackInfoListener path, the dialog is prepared here before the fields are
        // filled.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
