package com.mivorio.dev717264.app887919;

final class Audio460719$17 implements TrackInfoListener {
	final Audio460719 activity;
	final AudioItem item;

	Audio460719$17(Audio460719 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio460719.access$4900(activity);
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
			activity.trackInfoDescription = item.description;
			Audio460719.access$4700(activity);
			activity.showingTrackInfo = true;
			Audio460719.access$5100(activity);
			activity.showDialog(2);
	}
}
