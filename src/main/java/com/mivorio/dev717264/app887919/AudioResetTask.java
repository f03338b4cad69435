/*
 * Resets the outer object's track info, fills in the item's title and description, blanks the
 * artist, album, year and comment fields, refreshes the views, and then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class AudioResetTask implements Runnable {

	private final AudioItem item;
	private final Audio460788 outer;

	AudioResetTask(Audio460788 outer, AudioItem item) {
		this.outer = outer;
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
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
