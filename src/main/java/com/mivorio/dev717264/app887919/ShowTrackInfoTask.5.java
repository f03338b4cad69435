package com.mivorio.dev717264.app887919;

/**
 * Same sequence as TrackInfoReadyListener, but with no metadata. Artist, album, genre and comment
 * are always emptied.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio460799 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.restoreAudioState();
        // Here this runs before the track fields are set, unlike in the listener.
        audio.notifyDataSetChanged();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.reallyShowTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
