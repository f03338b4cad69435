/*
 * A Runnable that shows dialog 2 for an item whose details were not looked up. It removes dialog
 * 3, resets, prepares the dialog, sets the title and description from the item and blanks the tag
 * fields. It then updates the views, sets showingTrackInfo and calls showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460719_TrackInfoDefaultsTask implements Runnable {
	final Audio460719 activity;
	final AudioItem item;

	Audio460719_TrackInfoDefaultsTask(Audio460719 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog as the track-info listener path, but without looking up track
		// info.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before any field is assigned, whereas the listener
		// calls it after the views are updated.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// These fields are cleared so the dialog does not keep the previous track's values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
