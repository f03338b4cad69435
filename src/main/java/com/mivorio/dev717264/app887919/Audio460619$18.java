package com.mivorio.dev717264.app887919;

final class Audio460619$18 implements Runnable {
    final Audio460619 audio;
    final AudioItem item;

    Audio460619$18(Audio460619 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata. It shows the item's title and description with the other
        // fields empty.
        audio.removeDialog(3);
        Audio460619.access$4900(audio);
        // Here access$5100 is called before the fields are filled, whereas $17 calls it after.
        Audio460619.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio460619.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
