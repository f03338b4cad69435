/*
 * Applies a TrackMetadata result for one item to Audio460719's track-info fields and shows dialog
 * 2. Title and description always come from the item, and artist, album and year come from the
 * result when it is non-null. Steps run as removeDialog(3), resetTrackInfo, assignments,
 * updateTrackInfoViews, flag, prepareTrackInfoDialog, then showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460719_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460719 activity;
	final AudioItem item;

	Audio460719_TrackInfoListener(Audio460719 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		activity.removeDialog(3);
		// resetTrackInfo comes before every assignment, so the values written below are not
		// cleared by it.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// If track info was obtained, put artist, album and year
		// into the member variables that are used to display
		// this data in the track info dialog.
		if (trackInfo != null) {
			// Artist, album and year are reset to empty strings when trackInfo is null, so values
			// from a previous track are not shown.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Set track info fields and show track info dialog
		activity.trackInfoShoutcast = "";
			// The description comes from the item even when trackInfo holds data.
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			// prepareTrackInfoDialog runs only after all fields and showingTrackInfo are set.
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
	}
}
