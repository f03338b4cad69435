package com.mivorio.dev717264.app887919;

final class Audio460596$18 implements Runnable {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596$18(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that fills only the title and location, leaving the other fields empty, before
		// showing dialog 2.
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.releaseTrackLoader();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.updateTrackInfoDialog();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
