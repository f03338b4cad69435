package com.mivorio.dev717264.app887919;

final class Audio460570$17 implements TrackInfoListener {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570$17(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio460570.access$4900(audio);

        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio460570.access$4700(audio);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        audio.showingTrackInfo = true;
        Audio460570.access$5100(audio);
        audio.showDialog(2);
    }
}
