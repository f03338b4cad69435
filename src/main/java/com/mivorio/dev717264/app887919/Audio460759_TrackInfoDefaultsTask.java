/*
 * Fallback for one item. It rebuilds the activity's track-info fields from the item and blanks,
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460759_TrackInfoDefaultsTask implements Runnable {

	final Audio460759 outer;
	final AudioItem item;

	Audio460759_TrackInfoDefaultsTask(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no track info is available. All metadata fields become empty strings,
		// while the title and URL still come from item.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Prepared before any field is written, unlike the listener, which prepares after updating
		// the views.
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";

		outer.trackInfoUrl = item.uri;
		outer.updateTrackInfoViews();
		// Raised only once the views hold this item's values.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
