/*
 * When track info arrives, fills Audio460750's track-info fields for one AudioItem, closes dialog
 * 3 and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460750$17 implements TrackInfoListener {
    Audio460750$17(Audio460750 os, AudioItem audioItem1) {
        outer = os;
        audioItem = audioItem1;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year. The title
        // and description always come from the AudioItem.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.prepareNextItems();
        // The flag is set before updateTrackInfoState, so that call runs with showingTrackInfo
        // already true.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
    }

    final Audio460750 outer;
    final AudioItem audioItem;
}
