package com.mivorio.dev717264.app887919;

final class AudioItemResetTask implements Runnable {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemResetTask(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as AudioItemInfoListener when no track info is available: only artist and
		// description are filled in.
		outer.removeDialog(3);
		outer.onProgressFinished();
		outer.prepareItemDialog();
		outer.trackArtist = item.artist;
		outer.trackAlbum = "";
		outer.trackTitle = "";
		outer.trackYear = "";
		outer.trackGenre = "";
		outer.trackDescription = item.description;
		outer.applyTrackInfo();

		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
}
