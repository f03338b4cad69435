/*
 * Handles a track-info result for one item: it closes dialog 3, fills the activity's info fields
 * from the item and the TrackInfo, sets showingTrackInfo, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460660$17 implements TrackInfoListener {

	private final Audio460660 activity;

	private final AudioItem item;

	Audio460660$17(Audio460660 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio460660.access$4900(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null info blanks artist, album and year rather than keeping earlier values.
		if (info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		Audio460660.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		Audio460660.access$5100(this.activity);
		this.activity.showDialog(2);
	}
}
