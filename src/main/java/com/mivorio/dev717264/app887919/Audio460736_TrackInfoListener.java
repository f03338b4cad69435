/*
 * Fills screen 460736's track fields from a lookup result for one item. The item supplies title
 * and uri, the metadata supplies artist, album and year, and the comment is always cleared.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the owner's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio460736_TrackInfoListener implements TrackInfoTask.Listener {

	 
	final Audio460736 audio;
	final AudioItem item;
	
	Audio460736_TrackInfoListener(Audio460736 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
			
	}

	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Blank strings when trackInfo is null, so no values from an earlier track remain.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The comment is cleared in both branches and is never taken from trackInfo.
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here prepareTrackInfoDialog follows the field writes and the view refresh.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		
	}

	
}
