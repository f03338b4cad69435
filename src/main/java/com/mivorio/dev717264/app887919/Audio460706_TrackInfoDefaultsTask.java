/*
 * A Runnable that shows dialog 2 for an item without fetched metadata. It removes dialog 3 and
 * resets, prepares the dialog, fills title and description from the item, and blanks artist,
 * album, genre and comment. It then updates the views and sets showingTrackInfo before
 * showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460706_TrackInfoDefaultsTask implements Runnable {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706_TrackInfoDefaultsTask(final Audio460706 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// This is the same as the track-info result with no details, except that
		// prepareTrackInfoDialog runs before the fields are filled.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoGenre = "";
		this.audio.trackInfoComment = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
