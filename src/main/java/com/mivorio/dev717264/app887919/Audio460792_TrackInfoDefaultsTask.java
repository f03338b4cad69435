/*
 * Runnable that Audio460792 creates to show dialog 2 for an item without looked-up metadata. It
 * removes dialog 3, then resets and prepares the dialog first.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills only the item's title and description, clears the other track fields, and then shows
 * dialog 2.
 */
final class Audio460792_TrackInfoDefaultsTask implements Runnable {
	final Audio460792 outer;
	final AudioItem item;
	
	Audio460792_TrackInfoDefaultsTask(Audio460792 audio, AudioItem item) {
			outer = audio;
			this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";

		// Album art is set to an empty string, as the listener also does for every result.
		outer.trackInfoAlbumArt = "";

		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
