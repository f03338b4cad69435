package com.mivorio.dev717264.app887919;

/**
 * Opens dialog 2 for item with only its title and description, leaving artist, album, year and
 * comment blank.
 */
final class Audio460690$18 implements Runnable {

	Audio460690$18(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio460690.access$4900(this.activity);
		Audio460690.access$5100(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio460690.access$4700(this.activity);
		this.activity.showTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio460690 activity;
	final AudioItem item;
}
