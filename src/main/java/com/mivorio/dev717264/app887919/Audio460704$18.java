package com.mivorio.dev717264.app887919;

final class Audio460704$18
		implements Runnable {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704$18(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as a null TrackInfo: only name and description come from the item, and the
		// tags are cleared.
		audio.removeDialog(3);
		Audio460704.access$4900(audio);
		Audio460704.access$5100(audio);
		audio.infoName = item.name;
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio460704.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
