/*
 * A Runnable that opens dialog 2 for an item with no looked-up details, filling Audio460704's
 * track-info fields from the item alone. Unlike the listener, it calls prepareTrackInfoDialog
 * before any field is assigned and before updateTrackInfoViews, then sets showingTrackInfo just
 * before showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460704_TrackInfoDefaultsTask
		implements Runnable {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704_TrackInfoDefaultsTask(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as a null info: only title and description come from the item, and the
		// tags are cleared.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoSongTitle = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
