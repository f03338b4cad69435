/*
 * Callback that copies one item's metadata into the Audio460795 track-info fields and then opens
 * the track-info dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460795_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795_TrackInfoListener(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Fills in the item's title and path, and blanks album, artist and genre when no info arrived.
	 * The progress dialog 3 is then replaced by dialog 2.
	 */
	@Override public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoGenre = trackInfo.genre;

		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoGenre = "";
		}

		// Comment is blanked even when metadata arrived, because no comment is copied from
		// TrackMetadata here.
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		// The flag is true before prepareTrackInfoDialog runs, which is the reverse of the
		// defaults task.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
