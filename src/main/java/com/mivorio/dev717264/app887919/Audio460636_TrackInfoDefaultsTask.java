/*
 * Runnable that opens dialog 2 for one item with only its title and description. It writes the
 * activity's fields directly instead of calling reset, prepare or view-update methods: it nulls
 * mInfoTask and mPendingItem, blanks the other text fields and sets mTrackInfoScrollY to 0.
 */
package com.mivorio.dev717264.app887919;

final class Audio460636_TrackInfoDefaultsTask implements Runnable {
	final Audio460636 activity;
	final AudioItem item;
	
	Audio460636_TrackInfoDefaultsTask(final Audio460636 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.mInfoTask = null;
		activity.mPendingItem = null;
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
