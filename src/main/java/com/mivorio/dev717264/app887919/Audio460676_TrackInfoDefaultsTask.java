/*
 * Fallback for Audio460676 when no lookup result is used: it resets state, prepares the dialog,
 * fills fields from the item, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audio460676_TrackInfoDefaultsTask implements Runnable {

	final Audio460676 activity;
	final AudioItem item;

	Audio460676_TrackInfoDefaultsTask(Audio460676 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Runs before the fields are written, unlike the listener, which calls it after setting
		// showingTrackInfo.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// All other fields are blanked to empty strings.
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
