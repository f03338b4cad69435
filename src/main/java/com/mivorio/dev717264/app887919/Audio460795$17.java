package com.mivorio.dev717264.app887919;

final class Audio460795$17 implements TrackInfoListener {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795$17(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Fills in the item's title and path, and blanks album, artist and genre when no info arrived.
	 * The progress dialog 3 is then replaced by dialog 2.
	 */
	@Override public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio460795.clearTrackInfo(audio);
		audio.title = item.title;

		if (trackInfo != null) {
			audio.album = trackInfo.album;
			audio.artist = trackInfo.artist;
			audio.genre = trackInfo.genre;

		} else {
			audio.album = "";
			audio.artist = "";
			audio.genre = "";
		}

		audio.notes = "";
		audio.path = item.path;
		Audio460795.updateTrackFields(audio);
		audio.trackInfoLoaded = true;
		Audio460795.refreshView(audio);
		audio.showDialog(2);
	}
}
