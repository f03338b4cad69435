package com.mivorio.dev717264.app887919;

/**
 * Shows track info with only title and description; the other fields are blanked so earlier values
 * don't remain.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audio460569 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio460569.access$4900(audio);
		Audio460569.access$5100(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = "";
		audio.trackInfoDescription = item.description;
		Audio460569.access$4700(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
	
}
