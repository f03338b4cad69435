/*
 * Runnable that replaces dialog 3 with dialog 2 for one item, using its title and uri and leaving
 * artist, album, genre and comment blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460773_TrackInfoDefaultsTask implements Runnable {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773_TrackInfoDefaultsTask(final Audio460773 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// prepareTrackInfoDialog runs right after the reset, before the fields are assigned and
		// before showingTrackInfo is set.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.uri;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
