package com.mivorio.dev717264.app887919;

/**
 * Shows track info from the item alone, leaving artist, album, genre and comment blank, as
 * Audio460791_TrackInfoCallback does on a null result.
 */
final class Audio460791_ShowTrackInfoRunnable implements Runnable {
	final Audio460791 audio;
	final AudioItem item;

	Audio460791_ShowTrackInfoRunnable(Audio460791 paramAudio460791,
			AudioItem paramAudioItem) {
		audio = paramAudio460791;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio460791.access$4900(audio);
		Audio460791.access$5100(audio);
        audio.trackInfoName = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio460791.access$4700(audio);
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
	}
}
