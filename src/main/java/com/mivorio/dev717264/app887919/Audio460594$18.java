/*
 * Opens the track info dialog for an item with only its title and description, leaving the other
 * fields empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460594$18 implements Runnable {
	Audio460594$18(final Audio460594 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio460594 audio;
	
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike Audio460594$17, updateTrackInfo runs here before the fields are set.
		audio.updateTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
