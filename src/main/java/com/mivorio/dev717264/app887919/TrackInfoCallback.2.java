package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio460569 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio460569.access$4900(audio);
		audio.trackInfoTitle = item.title;
		// Null track info blanks artist, album and year so values from an earlier track are not
		// shown; genre is always blanked.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoGenre = "";
		audio.trackInfoDescription = item.description;
		Audio460569.access$4700(audio);
		audio.showTrackInfo = true;
		Audio460569.access$5100(audio);
		// All fields are set before dialog 2 is shown.
		audio.showDialog(2);
	}
	
}
