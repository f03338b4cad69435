/*
 * Listener that fills the Audio460775 track-info fields for one AudioItem from the loaded
 * TrackInfo and the item's own title and description, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460775$17 implements TrackInfoListener {
    final Audio460775 audio;
    final AudioItem item;

    Audio460775$17(Audio460775 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.showUnavailableTrackInfoOptions();
        audio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // item are not left showing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The labels are filled only after every field is set, and media session metadata is
        // synchronised before dialog 2 is shown.
        audio.fillInTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.synchroniseMediaSessionMetadata();
        audio.showDialog(2);
    }
}
