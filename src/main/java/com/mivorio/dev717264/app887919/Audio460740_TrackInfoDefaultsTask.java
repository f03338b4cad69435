/*
 * Fallback view for screen 460740. It clears the shared fields, fills title and description from
 * the item, blanks the rest and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460740_TrackInfoDefaultsTask implements Runnable   {
	final Audio460740 audio;
	final AudioItem item;

	Audio460740_TrackInfoDefaultsTask(Audio460740 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Runs before the fields are set on this path.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// The shoutcast field is blanked just as the listener blanks it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
