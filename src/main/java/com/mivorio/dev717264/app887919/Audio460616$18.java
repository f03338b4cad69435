package com.mivorio.dev717264.app887919;

final class Audio460616$18 implements Runnable {
	final Audio460616 outer;
	final AudioItem localItem;
	
	Audio460616$18(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio460616.access$4900(outer);
		// The fields match the null-info branch of Audio460616$17, but access$5100 runs before
		// they are filled.
		Audio460616.access$5100(outer);
		outer.infoTitle = localItem.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoPath = "";

		outer.infoUrl = localItem.url;
		Audio460616.access$4700(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
