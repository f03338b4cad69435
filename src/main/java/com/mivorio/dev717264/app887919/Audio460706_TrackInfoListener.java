/*
 * Applies a TrackMetadata result for one item to Audio460706's track-info fields and shows dialog
 * 2. The title and description come from the item; artist, album and genre come from the result
 * when it is non-null. The order is removeDialog(3), resetTrackInfo, assignments,
 * updateTrackInfoViews, flag, prepareTrackInfoDialog, showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460706_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706_TrackInfoListener(final Audio460706 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and genre as empty strings rather than null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoGenre = trackInfo.genre;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		// trackInfoComment is cleared on every result, and the description never comes from
		// trackInfo.
		this.audio.trackInfoComment = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// Every info field is filled before the ready flag is set and dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		// prepareTrackInfoDialog runs here after all fields and the flag are set, whereas the
		// defaults task calls it before any field is filled.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
