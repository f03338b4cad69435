/*
 * Fills the owner's track fields from the item and the received TrackInfo, clearing artist, album
 * and year when info is null. It then marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460687$17 implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio460687.clearTrackDetails(this.owner);
		this.owner.trackTitle = this.item.title;
		if (info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackYear = info.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// This runs only after every track field has been assigned, and it comes before the view
		// refresh and dialog 2.
		Audio460687.prepareTrackFields(this.owner);
		this.owner.showingTrackInfo = true;
		Audio460687.refreshTrackInfoView(this.owner);
		this.owner.showDialog(2);
	}

	final Audio460687 owner;
	final AudioItem item;

	Audio460687$17(Audio460687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
