/*
 * When track info arrives, closes dialog 3, fills the owner's track info fields from the item and
 * the result, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460742$17 implements TrackInfoListener {
	final Audio460742 owner;
	final AudioItem item;


	Audio460742$17(Audio460742 audioact, AudioItem audioitem)
	{
		owner = audioact;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set and prepared before showDialog so the dialog shows the new values.
		owner.prepareTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
