/*
 * Takes a track info lookup result for one item, closes dialog 3, clears the activity's pending
 * task and item, fills its track fields, and opens dialog 2; a null result leaves artist, album
 * and year empty.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio460605 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata ti) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		if (ti != null) {
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackYear = ti.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
