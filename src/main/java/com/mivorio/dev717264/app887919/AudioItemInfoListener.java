package com.mivorio.dev717264.app887919;

final class AudioItemInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemInfoListener(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// A null info clears album, title and year. Genre is always cleared, and artist and
		// description always come from item.
		outer.removeDialog(3);
		outer.onProgressFinished();
		outer.trackArtist = item.artist;
		if (info != null) {
			outer.trackAlbum = info.album;
			outer.trackTitle = info.title;
			outer.trackYear = info.year;
		} else {
			outer.trackAlbum = "";
			outer.trackTitle = "";
			outer.trackYear = "";
		}
		outer.trackGenre = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();

		// Set before prepareItemDialog and showDialog(2) run.
		outer.infoDialogRequested = true;
		outer.prepareItemDialog();
		outer.showDialog(2);
	}
}
