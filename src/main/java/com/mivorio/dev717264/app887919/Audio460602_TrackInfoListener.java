/*
 * Fills Audio460602's track-info fields from a TrackInfoTask result and the item, then opens
 * dialog 2. Unlike the stream listener, it always opens the dialog itself and never touches
 * lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460602_TrackInfoListener
		implements TrackInfoTask.Listener {
	final Audio460602 audio;
	final AudioItem item;

	Audio460602_TrackInfoListener(Audio460602 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			// With no info, blank strings replace the previous track's details instead of keeping
			// them.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches, because only artist, album and year are taken
		// from the result.
		this.audio.trackInfoShoutcast = "";
		// Title and description always come from the item, never from the fetched info.
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Here prepareTrackInfoDialog follows updateTrackInfoViews, the reverse of the order in
		// the defaults task.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
