/*
 * Runnable that opens dialog 2 with no tag data. It closes dialog 3, resets the fields, takes the
 * title and description from the item, blanks the others and refreshes the views.
 */
package com.mivorio.dev717264.app887919;

final class Audio460563_TrackInfoDefaultsTask implements Runnable {
	final Audio460563 audio;
	final AudioItem item;
	Audio460563_TrackInfoDefaultsTask(final Audio460563 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Fills the same fields as the null-trackInfo path in Audio460563_TrackInfoListener, but calls
		// prepareTrackInfoDialog before setting them rather than after.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		// Description comes from the item, as in the listener, while year and shoutcast stay
		// blank.
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// showingTrackInfo is set before this call, so the flag is already true when dialog 2
		// opens.
		this.audio.showDialog(2);
	}
}
