package com.mivorio.dev717264.app887919;

final class Audio460794$17 implements TrackInfoListener {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794$17(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio460794.resetTrackFields(audio);
		audio.trackTitle = item.title;

		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackGenre = "";
		audio.trackPath = item.path;
		Audio460794.prepareDisplay(audio);

		audio.showTrackInfo = true;
		Audio460794.refreshAudio(audio);
		audio.showDialog(2);
	}
}
