/*
 * A callback that, once track info arrives for one item, removes dialog 3, fills the activity's
 * track-info fields and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460769$17 implements TrackInfoListener {
	final Audio460769 activity;
	final AudioItem item;

	Audio460769$17(Audio460769 audio460769, AudioItem audioItem) {
		activity = audio460769;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.mTrackInfoTitle = item.title;
		// A null info still opens the dialog with artist, album and year left blank. The title and
		// description always come from the item.
		if (info != null) {
			activity.mTrackInfoArtist = info.artist;
			activity.mTrackInfoAlbum = info.album;
			activity.mTrackInfoYear = info.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.refreshTrackInfoDisplay();
		activity.mShowingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}
}
