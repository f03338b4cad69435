/*
 * Runnable that builds Audio460703's dialog 2 contents without lookup metadata, in a fixed order:
 * remove dialog 3, reset, prepare, assign the fields, refresh the views, set the flag, and show
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460703_TrackInfoDefaultsTask implements Runnable {
	final Audio460703 outer;

	final AudioItem item;

	Audio460703_TrackInfoDefaultsTask(final Audio460703 audio, final AudioItem audioitem) {
		this.outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description; every other track field is empty.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Runs before the fields are filled, unlike in the tags listener.
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Follows every assignment, so any field it reads holds this item's title and description.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
