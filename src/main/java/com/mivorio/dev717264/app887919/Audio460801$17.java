package com.mivorio.dev717264.app887919;

final class Audio460801$17 implements TrackInfoListener {
	final Audio460801 audio;
	final AudioItem item;

	Audio460801$17(final Audio460801 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the loading dialog
		audio.removeDialog(3);

		// Reset comes first so the values assigned below are not cleared.
		audio.resetTrackInfo();

		audio.trackTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;

		// Update the dialog fields
		audio.updateTrackFields();

		// Show the dialog
		audio.trackDialogShown = true;
		audio.prepareTrackDialog();
		audio.showDialog(2);
	}
}
