package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's info fields for item and opens dialog 2, after closing dialog 3.
 */
final class Audio460690$17 implements TrackInfoListener {

	Audio460690$17(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio460690.access$4900(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null trackInfo still opens the dialog, showing the item's title and description with
		// blank artist, album and year.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio460690.access$4700(this.activity);
		this.activity.showTrackInfo = true;
		Audio460690.access$5100(this.activity);
		this.activity.showDialog(2);
	}

	final Audio460690 activity;
	final AudioItem item;
}
