/*
 * Shows dialog 2 for an item with only its title and description, clearing every other track-info
 * field after closing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460722$18 implements Runnable {
	final Audio460722 owner;
	final AudioItem item;

	Audio460722$18(final Audio460722 activity, final AudioItem audioItem) {
		owner = activity; item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unregisterResourceForTrackInfo();
		owner.registerResourceForTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setContinuePlayingVisibility();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
