/*
 * Opens dialog 2 from the item's title and description alone. It removes dialog 3, resets loading
 * state and prepares the dialog before filling fields, then blanks artist, album, year and
 * shoutcast and refreshes the views.
 */
package com.mivorio.dev717264.app887919;

final class Audio460632_ShowTrackInfoRunnable implements Runnable {
	private final Audio460632 owner;
	private final AudioItem item;
	
	Audio460632_ShowTrackInfoRunnable(Audio460632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetLoadingState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
