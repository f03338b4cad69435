/*
 * Runnable that shows the Audio460795 track-info dialog for an item with no fetched metadata,
 * blanking album, artist, genre and comment.
 */
package com.mivorio.dev717264.app887919;

final class Audio460795_TrackInfoDefaultsTask implements Runnable {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795_TrackInfoDefaultsTask(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Same result as track info arriving with no data, except that prepareTrackInfoDialog runs
	 * before the fields are set.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		// The item's uri fills trackInfoUrl; this screen sets no description field.
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
