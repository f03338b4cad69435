package com.mivorio.dev717264.app887919;

final class TrackInfoReadyListener
	implements
		TrackInfoListener {
	TrackInfoReadyListener(Audio460798 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		Audio460798.access$4900(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, since this path has no stream info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio460798.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio460798.access$5100(audio);
		audio.showDialog(2);
	}

	final Audio460798 audio;
	final AudioItem item;
}
