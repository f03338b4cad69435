/*
 * When track info arrives, fills the owner's trackInfo fields from the item and the result, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460777$17 implements TrackInfoListener {
	final Audio460777 owner;
	final AudioItem item;

	Audio460777$17(Audio460777 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio460777.access$4900(owner);
		owner.trackInfoTitle = item.title;

		// A null result sets artist, album and year to empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio460777.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio460777.access$5100(owner);
		owner.showDialog(2);
	}
}
