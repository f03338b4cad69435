/*
 * Listener for one item's track info lookup on Audio460661. It closes dialog 3, resets and refills
 * the activity's track-info fields, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460661_TrackInfoCallback implements TrackInfoTask.Listener {

	final AudioItem item;
	final Audio460661 audio;

	Audio460661_TrackInfoCallback(Audio460661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Title and description always come from the item, never from trackInfo, so they still
		// show when the lookup returned null.
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Every info field is assigned before updateTrackInfoViews, and showDialog(2) runs last.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
