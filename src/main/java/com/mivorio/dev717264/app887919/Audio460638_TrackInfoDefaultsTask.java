/*
 * Shows dialog 2 with track info built only from the AudioItem. Title and description come from
 * the item and the other fields are empty. Dialog 3 is removed and the state reset first, and
 * prepareTrackInfoDialog runs before any field is set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460638_TrackInfoDefaultsTask implements Runnable {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638_TrackInfoDefaultsTask(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.prepareTrackInfoDialog();
		// The same fields are filled as in the track-info callback, but artist, album and year are
		// always empty here.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// The comment field is blanked too, so no value from an earlier track remains in it.
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		// The views are refreshed before the flag is raised and dialog 2 is shown.
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
