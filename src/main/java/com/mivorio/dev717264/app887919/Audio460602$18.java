package com.mivorio.dev717264.app887919;

final class Audio460602$18 implements Runnable {
	final Audio460602 audio;
	final AudioItem item;

	Audio460602$18(Audio460602 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio460602.access$4900(this.audio);
		// Unlike the listener version, access$5100 runs here before the fields are filled.
		Audio460602.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// No info is available on this path, so artist, album and year are cleared.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio460602.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
