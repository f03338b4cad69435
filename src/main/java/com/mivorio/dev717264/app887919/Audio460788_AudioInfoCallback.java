/*
 * Callback that Audio460788 returns from createTrackInfoListener. It keeps the activity and one
 * item privately and reports a lookup result by filling fields and showing dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Copies track details into Audio460788's info fields for one item, then shows them.
 */
final class Audio460788_AudioInfoCallback implements TrackInfoTask.Listener {

	private final AudioItem item;
	private final Audio460788 outer;

	Audio460788_AudioInfoCallback(Audio460788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is removed before any field changes, and resetTrackInfo runs before the item's
		// title is written.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank. The title and description always
		// come from the item, and the comment is always blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// prepareTrackInfoDialog follows the flag and comes before showDialog(2).
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
