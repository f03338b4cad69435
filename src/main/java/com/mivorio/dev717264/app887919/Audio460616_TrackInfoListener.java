/*
 * Copies one item's TrackInfoTask result, together with the item's title and uri, into
 * Audio460616's track-info fields. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460616_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460616 outer;
	final AudioItem localItem;
	
	Audio460616_TrackInfoListener(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 goes first, so it is closed before dialog 2 opens.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = localItem.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre blanked so earlier
		// values are not shown.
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
		// The comment is always cleared; only the item's URL is shown.
		outer.trackInfoComment = "";
		outer.trackInfoUrl = localItem.uri;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here it follows updateTrackInfoViews, the reverse of the order in the defaults task.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
