package com.mivorio.dev717264.app887919;

/**
 * Fills the track info with the audio item's own data only.
 */
final class Audio460696$18 implements Runnable {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696$18(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Unlike the info-loaded callback, access$5100 runs here before the track fields are
        // filled. Only the filename and image come from the item.
        Audio460696.access$4900(audio);

        Audio460696.access$5100(audio);

        // copy the item filename to the instance item
        audio.trackFileName = item.fileName;

        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackDescription = "";
        audio.trackImage = item.image;
        Audio460696.access$4700(audio);

        audio.trackInfoReady = true;

        audio.showDialog(2);
    }
}
