/*
 * A Runnable that opens the track-info dialog for an item using only its title and description,
 * with artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460769$18 implements Runnable {
	final Audio460769 activity;

	final AudioItem item;

	Audio460769$18(Audio460769 audio460769, AudioItem audioItem) {
		activity = audio460769;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// The views are updated here before the fields are set and before mShowingTrackInfo
		// becomes true.
		activity.updateTrackInfoViews();
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
