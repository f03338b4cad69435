package com.mivorio.dev717264.app887919;

final class Audio460759$18 implements Runnable {

	final Audio460759 outer;
	final AudioItem item;

	Audio460759$18(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no track info is available. All metadata fields become empty strings,
		// while the title and URL still come from item.
		outer.removeDialog(3);
		Audio460759.clearTrackInfo(outer);
		Audio460759.prepareTrackDialog(outer);

		outer.trackTitle = item.title;

		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";

		outer.trackUrl = item.url;
		Audio460759.applyTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
