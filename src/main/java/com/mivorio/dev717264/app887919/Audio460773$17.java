package com.mivorio.dev717264.app887919;

final class Audio460773$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773$17(final Audio460773 audio460773, final AudioItem item) {
		this.activity = audio460773;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio460773.access$4900(this.activity);
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.location;
		Audio460773.access$4700(this.activity);
		// trackInfoReady is set before access$5100 and showDialog(2) run.
		this.activity.trackInfoReady = true;
		Audio460773.access$5100(this.activity);
		this.activity.showDialog(2);
	}
}
