/*
 * Applies a track-info result for one item to Audio460676's shared trackInfo fields, then shows
 * dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio460676_TrackInfoListener implements TrackInfoTask.Listener {
	
	final Audio460676 activity;
	final AudioItem item;
	
	Audio460676_TrackInfoListener(Audio460676 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo) {
		activity.removeDialog(3);
		// Clears state from any earlier lookup before the new values are written.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The fields are set before the update and showDialog calls so the dialog sees them.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Called only once showingTrackInfo is true, immediately before showDialog(2).
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
