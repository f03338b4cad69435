/*
 * Receives a looked-up TrackInfo for one AudioItem and copies it, with the item's own title and
 * description, into the activity's track info fields. It then refreshes the display, starts or
 * queues playback and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460694_TrackInfoCallback implements TrackInfoListener {

	// ##### CONSTRUCTOR #####
	
	Audio460694_TrackInfoCallback(Audio460694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	// ##### FIELDS #####
	
	final Audio460694 activity;
	final AudioItem item;
	
	
	// ##### METHODS #####
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopWaitingForTrackInfo();
		// Fill in the track info display
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so the dialog still opens
		// with only the item's title and description.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setUpTrackInfo();
		activity.showingTrackInfo = true;
		activity.startOrQueuePlayback();
		activity.showDialog(2);			
	}

}
