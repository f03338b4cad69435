/*
 * A callback that turns a TrackMetadata result into Audio460704's track-info fields for one item
 * and then shows dialog 2. The song title comes from info.getSongTitle(), while artist and album
 * are read as fields. trackInfoComment is always cleared, and the description is always the
 * item's. The views are updated before showingTrackInfo is set and before prepareTrackInfoDialog
 * runs.
 */
package com.mivorio.dev717264.app887919;

final class Audio460704_TrackInfoListener
		implements TrackInfoTask.Listener {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704_TrackInfoListener(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info clears title, artist and album, so values from an earlier track are not
		// kept.
		if (info != null) {
			audio.trackInfoSongTitle = info.getSongTitle();
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
		} else {
			audio.trackInfoSongTitle = "";
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		// All info fields are assigned before dialog 2 is shown.
		audio.showDialog(2);
	}
}
