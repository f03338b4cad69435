package com.mivorio.dev717264.app887919;

final class Audio460638$17 implements TrackInfoListener {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638$17(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio460638.access$4900(this.outer);
		outer.infoTitle = item.title;
		// A null info clears artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio460638.access$4700(this.outer);
		// Marked loaded before dialog 2 is shown.
		this.outer.trackInfoLoaded = true;
		Audio460638.access$5100(this.outer);
		outer.showDialog(2);
	}

}
