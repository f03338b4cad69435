/*
 * Shows fetched TrackMetadata in dialog 2 for one item. A null result blanks artist, album and
 * year instead of copying them, and shoutcast is blanked either way. Title and description always
 * come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460571_TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio460571 audio;
	final AudioItem item;
	
	Audio460571_TrackInfoCallback(Audio460571 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, and every field is set before
		// updateTrackInfoViews.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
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
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
