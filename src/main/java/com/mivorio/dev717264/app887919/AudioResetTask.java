package com.mivorio.dev717264.app887919;

/**
 * Shows the item's info using only its title and description; artist, album, year and comment are
 * blank.
 */
final class AudioResetTask implements Runnable {

	private final AudioItem item;
	private final Audio460788 outer;

	AudioResetTask(Audio460788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.killLoadTimer();
		outer.showPlayDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.showAlertFrame();
		outer.showingInfo = true;
		outer.showDialog(2);
	}
}
