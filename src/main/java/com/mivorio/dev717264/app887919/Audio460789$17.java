/*
 * Shows received track info for one item: closes dialog 3, resets and refills the outer screen's
 * track-info fields, then opens dialog 2. A null trackInfo leaves artist, album and year empty,
 * and title and description always come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460789$17 implements TrackInfoListener {
	final Audio460789 outer;
	final AudioItem item;

	Audio460789$17(Audio460789 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setContentLayout();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
