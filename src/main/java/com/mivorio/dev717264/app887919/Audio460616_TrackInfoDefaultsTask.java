/*
 * Runnable that opens Audio460616's track-info dialog without fetched metadata, showing the item's
 * title and uri and blanking artist, album, genre and comment.
 */
package com.mivorio.dev717264.app887919;

final class Audio460616_TrackInfoDefaultsTask implements Runnable {
	final Audio460616 outer;
	final AudioItem localItem;
	
	Audio460616_TrackInfoDefaultsTask(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// The fields match the null-info branch of Audio460616_TrackInfoListener, but prepareTrackInfoDialog runs
		// before they are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = localItem.title;

		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";

		// The uri, not a description, fills trackInfoUrl in this screen's dialog.
		outer.trackInfoUrl = localItem.uri;
		outer.updateTrackInfoViews();
		// The flag is set before dialog 2 is requested.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
