/*
 * Builds the Audio460563 info dialog from a finished tag read. Artist, album and year come from
 * the metadata when present; title and description come from the item. It closes dialog 3, fills
 * and refreshes the views, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460563_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460563 audio;
	final AudioItem item;
	Audio460563_TrackInfoListener(final Audio460563 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Title and description always come from the item. Artist, album and year are blanked when
		// trackInfo is null, so values from an earlier track do not linger.
		this.audio.trackInfoTitle = this.item.title;
		if (null != trackInfo) {
			// These fields are copied without checks, so null fields inside the metadata pass
			// straight through to updateTrackInfoViews.
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared here, whether or not trackInfo is present.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// Set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after the views are filled here, unlike the defaults task,
		// which runs it first.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
