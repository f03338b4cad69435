/*
 * Opens the track-info dialog with only the item's title and description, and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460682$18 implements Runnable {
    final Audio460682 audio;
	final AudioItem item;
    Audio460682$18(Audio460682 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeTracksOldTrackLoader();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearTrackInfo();
		audio.showingTrackInfo = true;
		// Dialog 2 is shown last, once all fields and showingTrackInfo are set.
		audio.showDialog(2);
	}
}
