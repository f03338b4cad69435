package com.mivorio.dev717264.app887919;

/**
 * Copies track details into Audio460788's info fields for one item, then shows them.
 */
final class AudioInfoCallback implements TrackInfoListener {

	private final AudioItem item;
	private final Audio460788 outer;

	AudioInfoCallback(Audio460788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.killLoadTimer();
		outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank. The title and description always
		// come from the item, and the comment is always blank.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.showAlertFrame();
		outer.showingInfo = true;
		outer.showPlayDialog();
		outer.showDialog(2);
	}
}
