/*
 * Copies an audio item's title and description into the screen's track-info fields, blanks artist,
 * album, year and shoutcast, marks the info as showing, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio460715 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio460715 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
