/*
 * Fills the activity's track info fields from the item and a loaded track info, then removes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460594$17 implements TrackInfoListener {
	Audio460594$17(final Audio460594 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio460594 audio;
	
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		
		audio.updateTrackInfo();
		audio.showDialog(2);
	}
}
