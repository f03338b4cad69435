/*
 * Fills the track-info fields of an Audio460658 instance from an item and its fetched metadata,
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemInfoListener implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemInfoListener(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoArtist = item.artist;
		// Null metadata still shows the dialog, with album, title and year blanked; artist and
		// description always come from the item.
		if (info != null) {
			outer.trackInfoAlbum = info.album;
			outer.trackInfoTitle = info.getSongTitle();
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoAlbum = "";
			outer.trackInfoTitle = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoGenre = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		// Set before prepareTrackInfoDialog and showDialog(2) run.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
