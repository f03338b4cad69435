/*
 * Runnable that shows Audio460614's track-info dialog with only the item's title and description,
 * leaving the fetched fields blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460614_TrackInfoDefaultsTask implements Runnable {
	final Audio460614 audio;
	final AudioItem item;

	Audio460614_TrackInfoDefaultsTask(Audio460614 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Runs before the fields are filled here, whereas the listener calls it after
		// updateTrackInfoViews.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
