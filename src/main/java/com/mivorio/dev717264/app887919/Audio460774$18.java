/*
 * Shows track info for one AudioItem without a lookup result. It removes dialog 3, fills the title
 * and description from the item, leaves the other fields empty and shows dialog 2. Unlike the
 * listener, it calls prepareTrackInfo before filling the fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460774$18 implements Runnable {
	final Audio460774 audio;
	final AudioItem item;

	Audio460774$18(Audio460774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
