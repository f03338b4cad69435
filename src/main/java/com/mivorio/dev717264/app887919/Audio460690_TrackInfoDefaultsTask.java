/*
 * Runnable that opens track info for one Audio460690 item without any lookup result. It removes
 * dialog 3 and resets the fields. It then fills them from the item alone and refreshes the views
 * before showing dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Opens dialog 2 for item with only its title and description, leaving artist, album, year and
 * comment blank.
 */
final class Audio460690_TrackInfoDefaultsTask implements Runnable {

	Audio460690_TrackInfoDefaultsTask(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// This runs before any field is filled and before showingTrackInfo is set, the reverse of
		// the listener's order.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio460690 activity;
	final AudioItem item;
}
