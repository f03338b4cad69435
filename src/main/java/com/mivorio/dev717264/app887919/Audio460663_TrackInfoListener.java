/*
 * Receives one item's track info for Audio460663 and shows it in dialog 2, after closing dialog 3
 * and resetting the activity's track-info fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460663_TrackInfoListener implements TrackInfoTask.Listener {

	final Audio460663 owner;
	final AudioItem item;
	
	Audio460663_TrackInfoListener(Audio460663 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The title is taken from the item in both branches, so a null result still shows the
		// track name.
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so no values are left over from an
		// earlier item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;	
			owner.trackInfoAlbum = trackInfo.album;	
			owner.trackInfoYear = trackInfo.year;		
		}
		else {
			owner.trackInfoArtist = "";	
			owner.trackInfoAlbum = "";	
			owner.trackInfoYear = "";		
			
		}
		// Cleared in every case, with or without details.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		// showingTrackInfo is set before prepareTrackInfoDialog and showDialog(2) run.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
