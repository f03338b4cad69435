package com.mivorio.dev717264.app887919;

/**
 * Fallback that shows track info for an item with only title and description filled in: closes
 * dialog 3, clears the other fields, then opens dialog 2.
 */
final class Audio460789$18 implements Runnable {
	final Audio460789 outer;
	final AudioItem item;

	Audio460789$18(Audio460789 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setContentLayout();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
