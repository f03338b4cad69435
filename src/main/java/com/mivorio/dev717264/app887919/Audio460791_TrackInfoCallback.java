/*
 * Fills the activity's trackInfo fields from a lookup result and its item, then shows dialog 2.
 * Name and description always come from the item, and comment is always empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460791_TrackInfoCallback
		implements TrackInfoListener {
	final Audio460791 audio;
	final AudioItem item;

	Audio460791_TrackInfoCallback(Audio460791 paramAudio460791,
			AudioItem paramAudioItem) {
		audio = paramAudio460791;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		audio.removeDialog(3);
		Audio460791.access$4900(audio);
		audio.trackInfoName = item.title;
		// A null result sets artist, album and genre to empty strings, the same values
		// Audio460791_ShowTrackInfoRunnable uses.
		if (paramTrackInfo != null) {
			audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoGenre = paramTrackInfo.genre;
		} else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
		}
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio460791.access$4700(audio);
        audio.trackInfoAvailable = true;
        Audio460791.access$5100(audio);
        audio.showDialog(2);
	}
}
