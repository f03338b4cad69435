/*
 * Fills title and description from the item and artist, album and genre from ti, then sets
 * showingTrackInfo, prepares dialog 2 and shows it; Audio460629_TrackInfoDefaultsTask instead
 * prepares the dialog first.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track info fields for item.
 */
final class Audio460629_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629_TrackInfoListener(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackMetadata ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null ti leaves empty strings, never null, in the three fields.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoGenre = ti.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		// Blank on both branches.
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		// All fields are assigned before updateTrackInfoViews is called.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
