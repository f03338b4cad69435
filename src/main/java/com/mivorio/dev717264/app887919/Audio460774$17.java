/*
 * Shows track info for one AudioItem. It removes dialog 3, fills the activity's track-info fields
 * from the item and the lookup result, then shows dialog 2. A null result leaves the artist, album
 * and year empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460774$17 implements TrackInfoListener {
	final Audio460774 audio;
	final AudioItem item;

	Audio460774$17(Audio460774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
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
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
