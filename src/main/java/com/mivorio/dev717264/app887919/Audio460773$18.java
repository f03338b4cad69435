package com.mivorio.dev717264.app887919;

final class Audio460773$18 implements Runnable {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773$18(final Audio460773 audio460773, final AudioItem item) {
		this.activity = audio460773;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio460773.access$4900(this.activity);
		Audio460773.access$5100(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audio460773.access$4700(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
