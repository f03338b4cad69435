/*
 * Runs on the main thread through the activity's handler when a bundled track's asset cannot be
 * opened, and takes the place of the tag lookup. It closes the loading dialog, resets and refills
 * the track-info fields, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460801_TrackInfoDefaultsTask implements Runnable {
	final Audio460801 audio;
	final AudioItem item;

	Audio460801_TrackInfoDefaultsTask(final Audio460801 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * This path has no track info, so only the item's title and description are filled and every
	 * other field is blank.
	 */
	@Override
	public final void run() {
		// Remove the loading dialog
		audio.removeDialog(3);

		audio.resetTrackInfo();
		// prepareTrackInfoDialog only removes the loading dialog again and touches none of the
		// fields set below, so running it before them does not change the result.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;

		// Update the dialog fields
		audio.updateTrackInfoViews();

		// Show the dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
