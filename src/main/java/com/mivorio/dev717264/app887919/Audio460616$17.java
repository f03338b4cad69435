package com.mivorio.dev717264.app887919;

final class Audio460616$17 implements TrackInfoListener {
	final Audio460616 outer;
	final AudioItem localItem;
	
	Audio460616$17(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio460616.access$4900(outer);
		outer.infoTitle = localItem.title;
		// A null trackInfo still opens dialog 2, with artist, album and genre blanked so earlier
		// values are not shown.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The path is always cleared; only the item's URL is shown.
		outer.infoPath = "";
		outer.infoUrl = localItem.url;
		Audio460616.access$4700(outer);
		outer.trackInfoLoaded = true;
		Audio460616.access$5100(outer);
		outer.showDialog(2);
	}
}
