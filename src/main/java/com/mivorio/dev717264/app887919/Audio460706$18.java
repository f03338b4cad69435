package com.mivorio.dev717264.app887919;

final class Audio460706$18 implements Runnable {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706$18(final Audio460706 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio460706.access$4900(this.audio);
		// This is the same as the track-info result with no details, except that access$5100 runs
		// before the fields are filled.
		Audio460706.access$5100(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio460706.access$4700(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
