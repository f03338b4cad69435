/*
 * Callback that turns a track info result into the dialog 2 contents for one captured Audio460690
 * item. It resets the shared fields and takes the title and description from the item. It copies
 * artist, album and year from the result when there is one and always clears the comment. It then
 * refreshes the views before opening the dialog.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's info fields for item and opens dialog 2, after closing dialog 3.
 */
final class Audio460690_TrackInfoListener implements TrackInfoTask.Listener {

	Audio460690_TrackInfoListener(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, showing the item's title and description with
		// blank artist, album and year.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The comment is cleared on both paths, because the result never supplies it.
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// Set only after all fields and views are updated, and just before the prepare step and
		// showDialog.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}

	final Audio460690 activity;
	final AudioItem item;
}
