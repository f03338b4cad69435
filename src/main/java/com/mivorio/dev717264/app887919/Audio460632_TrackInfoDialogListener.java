/*
 * Handles a finished lookup for one item. It removes dialog 3, resets loading state, fills the
 * owner's fields from the result and the item, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460632_TrackInfoDialogListener implements TrackInfoListener {
	private final Audio460632 owner;
	private final AudioItem item;
	
	Audio460632_TrackInfoDialogListener(Audio460632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetLoadingState();
		owner.trackInfoTitle = item.title;
		
		// Without track info, the artist, album and year stay empty.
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
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after the fields and flag are set here, but before them in
		// Audio460632_ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		return;
	}
}
