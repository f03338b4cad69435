/*
 * Shows the track-info dialog for an item without fetched metadata, blanking every field except
 * artist and description.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemResetTask implements Runnable {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemResetTask(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike AudioItemInfoListener, prepareTrackInfoDialog runs here before the fields are
		// filled and before showingTrackInfo is set.
		outer.prepareTrackInfoDialog();
		outer.trackInfoArtist = item.artist;
		outer.trackInfoAlbum = "";
		outer.trackInfoTitle = "";
		outer.trackInfoYear = "";
		outer.trackInfoGenre = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
