package com.mivorio.dev717264.app887919;

final class Audio460696$17 implements TrackInfoListener {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696$17(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 2 is shown only after every track field is filled and trackInfoReady is set, so
        // it never sees partial data.
        audio.removeDialog(3);

        Audio460696.access$4900(audio);

        // copy the item filename to the instance item
        audio.trackFileName = item.fileName;

        // if item info is available, use it for the track info; otherwise use empty strings
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        // The description is always cleared, even when info is present.
        audio.trackDescription = "";
        audio.trackImage = item.image;
        Audio460696.access$4700(audio);
        audio.trackInfoReady = true;
        Audio460696.access$5100(audio);

        audio.showDialog(2);
    }
}
