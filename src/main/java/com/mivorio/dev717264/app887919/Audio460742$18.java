/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving the other fields blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460742$18 implements Runnable {
	final Audio460742 owner;
	final AudioItem item;


	Audio460742$18(Audio460742 audioact, AudioItem audioitem)
	{
		owner = audioact;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		// Here the view is refreshed right after clearing, before the new values are assigned.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
