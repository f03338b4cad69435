/*
 * Receives the tags read for one bundled or remote track on the 460801 screen and turns them into
 * dialog 2. The item supplies the title and description, the tags supply artist, album and year,
 * and the comment stays blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460801_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460801 audio;
	final AudioItem item;

	Audio460801_TrackInfoListener(final Audio460801 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Remove the loading dialog
		audio.removeDialog(3);

		// Reset comes first so the values assigned below are not cleared.
		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (trackInfo != null) {
			// Tag values are copied as given. onPrepareDialog hides any section whose value is
			// null or empty.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;

		// Update the dialog fields
		audio.updateTrackInfoViews();

		// Show the dialog
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
