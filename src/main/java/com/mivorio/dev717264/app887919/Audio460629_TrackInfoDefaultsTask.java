/*
 * Runnable bound to one Audio460629 and one AudioItem; on this screen the blanked fields are
 * artist, album, genre and comment, and showingTrackInfo is set just before dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the title and description, leaving the other fields empty.
 */
final class Audio460629_TrackInfoDefaultsTask implements Runnable {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629_TrackInfoDefaultsTask(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Prepared before any field is assigned, unlike in the listener.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
