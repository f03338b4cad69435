/*
 * Callback that fills Audio460792's track-info fields for one item from a lookup result and shows
 * dialog 2. Artist, album and genre come from the result, and the title and description come from
 * the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460792_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460792 outer;
	final AudioItem item;
	
	Audio460792_TrackInfoListener(Audio460792 audio, AudioItem item) {
			outer = audio;
			this.item = item;
	}
	

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;

		// Need to handle null track info
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// Album art is always blank here, whatever the result holds.
		outer.trackInfoAlbumArt = "";

		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		// Prepared after the flag is set and just before showDialog(2).
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
