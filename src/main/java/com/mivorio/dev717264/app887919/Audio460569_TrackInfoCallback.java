/*
 * Shows fetched TrackMetadata, which may be null, in dialog 2 for one item. After closing dialog 3
 * and resetting, it copies title and description from the item and artist, album and year from the
 * metadata. It then refreshes the views, sets showingTrackInfo and prepares the dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460569_TrackInfoCallback implements TrackInfoTask.Listener {
	
	final Audio460569 audio;
	final AudioItem item;
	
	Audio460569_TrackInfoCallback(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// The title comes from the item even when metadata is present.
		audio.trackInfoTitle = item.title;
		// Null track info blanks artist, album and year so values from an earlier track are not
		// shown; genre is always blanked.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoGenre = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		// All fields are set before dialog 2 is shown.
		audio.showDialog(2);
	}
	
}
