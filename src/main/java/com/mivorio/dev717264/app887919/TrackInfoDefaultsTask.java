/*
 * Clears any pending track-info lookup and opens the track-info dialog with only the item's title
 * and description, blanking the other track fields and resetting the scroll position.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoDefaultsTask implements Runnable {
	final Audio460605 audio;
	final AudioItem item;
	
	TrackInfoDefaultsTask(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
