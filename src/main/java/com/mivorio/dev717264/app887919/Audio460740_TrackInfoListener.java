/*
 * Copies a lookup result for one item into screen 460740's track fields, then shows dialog 2.
 * Artist, album and year come from the metadata, while title and description come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460740_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460740 audio;
	final AudioItem item;

	Audio460740_TrackInfoListener(Audio460740 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		// The title and description always come from the item. A null info blanks artist, album
		// and year so no earlier track's values remain.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast field is always cleared for this kind of item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views are refreshed from the fields just written, before the flag is set and the dialog
		// opens.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The dialog is prepared after the fields are filled on this path.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
