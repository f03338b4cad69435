/*
 * Listener bound to one Audio460596 and one AudioItem. It closes dialog 3, resets and refills the
 * track fields, then prepares and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460596_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596_TrackInfoListener(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and genre blanked.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoGenre = trackInfo.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		// The comment is blank and the url comes from the item on every call.
		audio.trackInfoComment = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
