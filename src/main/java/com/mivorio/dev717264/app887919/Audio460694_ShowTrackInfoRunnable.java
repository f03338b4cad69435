package com.mivorio.dev717264.app887919;

/**
 * Shows track info without metadata, leaving artist, album and year blank.
 */
final class Audio460694_ShowTrackInfoRunnable implements Runnable {

	// ##### CONSTRUCTOR #####
	
	Audio460694_ShowTrackInfoRunnable(Audio460694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	// ##### FIELDS #####
	
	final Audio460694 activity;
	final AudioItem item;
	
	
	// ##### METHODS #####
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopWaitingForTrackInfo();
		// Playback starts before the display fields are filled, unlike in Audio460694_TrackInfoCallback.
		activity.startOrQueuePlayback();
		// Fill in the track info display
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setUpTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);			
	}

}
