/*
 * Runnable bound to one Audio460596 and one AudioItem, returned by createTrackInfoDefaultsTask to
 * show dialog 2 without a lookup result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460596_TrackInfoDefaultsTask implements Runnable {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596_TrackInfoDefaultsTask(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that fills only the title and location, leaving the other fields empty, before
		// showing dialog 2.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are assigned, while
		// Audio460596_TrackInfoListener calls it after refreshing the views.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
