/*
 * Fills the owner's trackInfo fields with only the item's title and description, blanks the
 * others, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460777$18 implements Runnable {
	final Audio460777 owner;
	final AudioItem item;

	Audio460777$18(Audio460777 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio460777.access$4900(owner);
		// Unlike Audio460777$17, this calls access$5100 before the fields are set, not after
		// access$4700.
		Audio460777.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio460777.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
