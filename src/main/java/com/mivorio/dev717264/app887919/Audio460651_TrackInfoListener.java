/*
 * Takes a TrackInfoTask result for one Audio460651 item and writes it into the screen's track-info
 * fields before opening dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Swaps dialog 3 for dialog 2. A null trackInfo still shows the item's title and description, with
 * empty artist, album and year.
 */
final class Audio460651_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460651 audio;
    final AudioItem item;

    Audio460651_TrackInfoListener(Audio460651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // For example, a result with artist "A", album "B" and year "C" copies those values, while
        // title and description still come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // This is called once the fields are written and the flag is set, right before
        // showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
