package com.mivorio.dev717264.app887919;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio460799 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.restoreAudioState();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            // A null trackInfo clears these fields so values from an earlier track are not shown.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.reallyShowTrackInfoDialog();
        // Set only after the dialog content is prepared.
        audio.showingTrackInfo = true;
        audio.notifyDataSetChanged();
        audio.showDialog(2);
    }
}
