/*
 * Callback that fills the Audio460798 track-info fields from one item and its metadata, and then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460798_TrackInfoReadyListener
	implements
		TrackInfoTask.Listener {
	Audio460798_TrackInfoReadyListener(Audio460798 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track_info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, since this path has no stream info.
		audio.trackInfoShoutcast = "";
		// Description always comes from the item and never from the metadata.
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Runs after the views are updated and the flag is set, just before dialog 2 is shown.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio460798 audio;
	final AudioItem item;
}
