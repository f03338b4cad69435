/*
 * Fills the activity's track info fields from one lookup result, then shows dialog 2. Title and
 * uri always come from the item, while artist, album and genre come from the metadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460773_TrackInfoListener implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773_TrackInfoListener(final Audio460773 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and genre instead of leaving earlier values in place.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		// The comment field is blank on both branches.
		this.activity.trackInfoComment = "";
		this.activity.trackInfoUrl = this.item.uri;
		this.activity.updateTrackInfoViews();
		// showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2) run.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
