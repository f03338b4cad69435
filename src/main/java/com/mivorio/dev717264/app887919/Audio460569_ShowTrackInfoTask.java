/*
 * Fills the track info fields from the item alone and shows dialog 2. It calls removeDialog,
 * resetTrackInfo and prepareTrackInfoDialog before any field is written, and calls
 * updateTrackInfoViews last, once every field holds its value.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows track info with only title and description; the other fields are blanked so earlier values
 * don't remain.
 */
final class Audio460569_ShowTrackInfoTask implements Runnable {
	
	final Audio460569 audio;
	final AudioItem item;
	
	Audio460569_ShowTrackInfoTask(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
