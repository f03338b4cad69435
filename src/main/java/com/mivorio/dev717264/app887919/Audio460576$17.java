/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo, or with blanks when it
 * is null, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460576$17 implements TrackInfoListener {
	final Audio460576 owner;
	final AudioItem item;

	Audio460576$17(Audio460576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// update track info and show the dialog
		owner.removeDialog(3);
		// Reset runs before the fields are set, so no values from the previous item remain.
		Audio460576.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the track.
		owner.trackInfoDescription = item.description;
		Audio460576.bindTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio460576.hideTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
