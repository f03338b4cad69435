/*
 * Fills the owner's track-info fields from a received TrackInfo and the item, closes dialog 3 and
 * shows dialog 2; a null TrackInfo leaves artist, album and year blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460722$17 implements TrackInfoListener {
	final Audio460722 owner;
	final AudioItem item;

	Audio460722$17(final Audio460722 activity, final AudioItem audioItem) {
		owner = activity; item = audioItem;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.dev717264.app887919.TrackInfo cmd) {
		// The resource is unregistered and registered again before the dialog opens.
		owner.removeDialog(3);
		owner.unregisterResourceForTrackInfo();
		owner.trackInfoTitle = item.title;
		if (cmd != null) {
			owner.trackInfoArtist = cmd.artist;
			owner.trackInfoAlbum = cmd.album;
			owner.trackInfoYear = cmd.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setContinuePlayingVisibility();
		owner.showingTrackInfo = true;
		owner.registerResourceForTrackInfo();
		owner.showDialog(2);
	}
}
