package com.mivorio.dev717264.app887919;

/**
 * Fallback when no track info is available: only the item's title and description are shown.
 */
final class Audio460570$18 implements Runnable {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570$18(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio460570.access$4900(audio);
        // Unlike the TrackInfoListener path, access$5100 runs here before the fields are set.
        Audio460570.access$5100(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio460570.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
