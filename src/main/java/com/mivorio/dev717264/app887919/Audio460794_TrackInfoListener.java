/*
 * Fills the Audio460794 track-info fields from one item and its metadata, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460794_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794_TrackInfoListener(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so that an earlier track's values are not
		// left behind; genre is blanked in either case.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoGenre = "";
		audio.trackInfoUrl = item.uri;
		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
