package com.mivorio.dev717264.app887919;

final class Audio460792$17 implements TrackInfoListener {
	final Audio460792 outer;
	final AudioItem item;
	
	Audio460792$17(Audio460792 audio, AudioItem item) {
			outer = audio;
			this.item = item;
	}
	

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
		outer.removeDialog(3);

		Audio460792.access$4900(outer);

		outer.trackInfoTitle = item.title;

		// Need to handle null track info
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoAlbumArt = "";

		outer.trackInfoDescription = item.description;

		Audio460792.access$4700(outer);

		outer.trackInfoUpdated = true;

		Audio460792.access$5100(outer);
		outer.showDialog(2);
	}
}
