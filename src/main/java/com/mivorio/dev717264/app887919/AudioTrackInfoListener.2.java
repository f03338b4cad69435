package com.mivorio.dev717264.app887919;

/**
 * Fills the track fields of audio from the received info, sets trackInfoLoaded, then shows dialog
 * 2.
 */
final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio460756 audio;
    final AudioItem item;

    AudioTrackInfoListener(final Audio460756 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	audio.removeDialog(3);
    	Audio460756.access$4900(audio);
    	audio.trackTitle = item.title;
	   	// Null info leaves artist, album and genre as empty strings, never null.
	   	if (trackInfo != null) {
	   		audio.trackArtist = trackInfo.artist;
	   		audio.trackAlbum = trackInfo.album;
	   		audio.trackGenre = trackInfo.genre;
	   	} else {
	   		audio.trackArtist = "";
	   		audio.trackAlbum = "";
	   		audio.trackGenre = "";
	   	}
	   	audio.trackComment = "";
	   	audio.trackUrl = item.url;
    	Audio460756.access$4700(audio);
    	// Set only after every track field is filled and before the dialog is shown.
    	audio.trackInfoLoaded = true;
    	Audio460756.access$5100(audio);
    	audio.showDialog(2);
    }
}
