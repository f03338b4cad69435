/*
 * Opens the Audio460794 track-info dialog for an item that has no metadata: all tags are blanked,
 * and only the title and uri come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460794_TrackInfoDefaultsTask implements Runnable {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794_TrackInfoDefaultsTask(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before any track-info field changes.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
