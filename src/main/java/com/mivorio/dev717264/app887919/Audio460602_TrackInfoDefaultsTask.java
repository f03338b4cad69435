/*
 * As a Runnable, shows Audio460602's track-info dialog for one item using only the item's title
 * and description, with every other info field set blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460602_TrackInfoDefaultsTask implements Runnable {
	final Audio460602 audio;
	final AudioItem item;

	Audio460602_TrackInfoDefaultsTask(Audio460602 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it is already gone when dialog 2 opens at the end.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Unlike the listener version, prepareTrackInfoDialog runs here before the fields are
		// filled.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// No info is available on this path, so artist, album and year are cleared.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Called only after all six fields above are assigned.
		this.audio.updateTrackInfoViews();
		// The flag is true before dialog 2 is requested.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
