/*
 * When track info for an AudioItem arrives, it closes dialog 3, stops the timeout timer, fills the
 * activity's trackInfo fields, updates the buttons, starts internet radio and shows dialog 2. The
 * title and description always come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460603$17 implements TrackInfoListener {
    final Audio460603 audio;
    final AudioItem item;

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.cancelTrackInfoTimeoutTimer();
            audio.trackInfoTitle = item.title;
            // A null trackInfo leaves artist, album and year empty rather than null, so the dialog
            // still gets strings.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared here.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.setTrackInfoButtons();
            audio.showingTrackInfo = true;
            audio.launchInternetRadio();
            audio.showDialog(2);
    }

    Audio460603$17(Audio460603 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }
}
