package com.mivorio.dev717264.app887919;

final class Audio460794$18 implements Runnable {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794$18(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio460794.resetTrackFields(audio);
		Audio460794.refreshAudio(audio);

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackPath = item.path;
		Audio460794.prepareDisplay(audio);

		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
