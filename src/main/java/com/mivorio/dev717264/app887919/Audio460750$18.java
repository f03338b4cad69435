/*
 * Runnable that closes dialog 3, then fills the track-info fields from the AudioItem's own title
 * and description alone, with artist, album, year and shoutcast blank, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460750$18 implements Runnable {
	Audio460750$18(Audio460750 os, AudioItem audioItem1) {
        outer = os;
        audioItem = audioItem1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here updateTrackInfoState runs right after the reset, before any field or
        // showingTrackInfo is set.
        outer.updateTrackInfoState();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.prepareNextItems();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio460750 outer;
    final AudioItem audioItem;
}
