/*
 * Success path of the lookup for one item. The activity's fields are reset and refilled, with
 * artist, album and genre taken from the metadata, and the views and dialog 2 follow.
 */
package com.mivorio.dev717264.app887919;

final class Audio460759_TrackInfoListener implements TrackInfoTask.Listener {

	final Audio460759 outer;
	final AudioItem item;

	Audio460759_TrackInfoListener(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfo) {
		// Dialog 3 is removed before refilling the fields. A null trackInfo yields empty strings
		// rather than nulls, and showingTrackInfo is set before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}

		// The comment is always blank and the URL always comes from the item.
		outer.trackInfoComment = "";
		outer.trackInfoUrl = item.uri;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		// Prepared after the views are updated, the reverse of the defaults task.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
