package com.mivorio.dev717264.app887919;

final class Audio460795$18 implements Runnable {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795$18(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same result as track info arriving with no data, except that refreshView runs before the
	 * fields are set.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Audio460795.clearTrackInfo(audio);
		Audio460795.refreshView(audio);
		audio.title = item.title;
		audio.album = "";
		audio.artist = "";
		audio.genre = "";
		audio.notes = "";
		audio.path = item.path;
		Audio460795.updateTrackFields(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
