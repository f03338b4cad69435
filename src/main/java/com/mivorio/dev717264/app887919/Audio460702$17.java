/*
 * Fills Audio460702's track-info fields from a TrackInfo result for one AudioItem. It then removes
 * dialog 3, hides the progress indicator and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460702$17 implements TrackInfoListener {
	final Audio460702 activity;
	final AudioItem val$item;

	Audio460702$17(Audio460702 audio460702, AudioItem audioitem) {
		activity = audio460702;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo stationInfo) {
		activity.removeDialog(3);
		Audio460702.hideTrackInfoProgress(activity);
		activity.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if(stationInfo != null) {
			activity.trackInfoArtist = stationInfo.artist;
			activity.trackInfoAlbum = stationInfo.album;
			activity.trackInfoYear = stationInfo.year;
		}else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio460702.showTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio460702.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
