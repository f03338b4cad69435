package com.mivorio.dev717264.app887919;

final class Audio460759$17 implements TrackInfoListener {

	final Audio460759 outer;
	final AudioItem item;

	Audio460759$17(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before refilling the fields. A null trackInfo yields empty strings
		// rather than nulls, and trackInfoReady is set before dialog 2 is shown.
		outer.removeDialog(3);
		Audio460759.clearTrackInfo(outer);
		outer.trackTitle = item.title;

		if (trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}

		outer.comment = "";
		outer.trackUrl = item.url;

		Audio460759.applyTrackInfo(outer);
		outer.trackInfoReady = true;

		Audio460759.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
