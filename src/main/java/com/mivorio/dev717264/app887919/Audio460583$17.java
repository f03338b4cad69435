package com.mivorio.dev717264.app887919;

final class Audio460583$17 implements TrackInfoListener {

    final Audio460583 audio;
    final AudioItem item;

    Audio460583$17(Audio460583 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and dialog 2 shown only after every track field is filled.
        audio.removeDialog(3);
        Audio460583.access$4900(audio);
        audio.trackTitle = item.title;
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else {
            // With no track info, these are cleared so values from an earlier track are not shown.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio460583.access$4700(audio);
        // Set before dialog 2 opens so the dialog sees the loaded state.
        audio.trackInfoLoaded = true;
        Audio460583.access$5100(audio);
        audio.showDialog(2);
    }

}
