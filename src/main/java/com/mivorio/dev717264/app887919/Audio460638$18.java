package com.mivorio.dev717264.app887919;

final class Audio460638$18 implements Runnable {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638$18(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio460638.access$4900(this.outer);
		Audio460638.access$5100(this.outer);
		// The same fields are filled as in the track-info callback, but artist, album and year are
		// always empty here.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio460638.access$4700(this.outer);
		this.outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

}
