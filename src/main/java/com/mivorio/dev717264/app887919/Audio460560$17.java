/*
 * Once track info arrives, removes dialog 3, calls clearTrackInfoPending, fills the activity's
 * track-info fields and shows dialog 2. Title and description come from the item. With null info,
 * artist, album and year become empty strings.
 */
package com.mivorio.dev717264.app887919;

final class Audio460560$17 implements TrackInfoListener {
	final Audio460560 activity;
	final AudioItem item;

	Audio460560$17(Audio460560 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoPending();
		activity.trackInfoTitle = item.title;
		
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshNowPlayingInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
