package com.mivorio.dev717264.app887919;

/**
 * Fallback that shows dialog 2 using only the item's title and description and clears every other
 * field. Unlike the loaded-info callback, it launches internet radio before setting the fields.
 */
final class Audio460603$18 implements Runnable {
    final Audio460603 audio;
    final AudioItem item;

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoTimeoutTimer();
        audio.launchInternetRadio();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoButtons();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio460603$18(Audio460603 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }
}
