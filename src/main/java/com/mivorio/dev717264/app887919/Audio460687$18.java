/*
 * Fills the owner's track fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460687$18 implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio460687.clearTrackDetails(this.owner);
		// The view is refreshed here before the fields are set, whereas Audio460687$17 refreshes
		// after setting them.
		Audio460687.refreshTrackInfoView(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Audio460687.prepareTrackFields(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio460687 owner;
	final AudioItem item;

	Audio460687$18(Audio460687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
