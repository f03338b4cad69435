/*
 * Shows dialog 2 with only the item's title and description and blanks artist, album, year and
 * shoutcast. The views are refreshed once every field is set, and showingTrackInfo is set before
 * showDialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460571_ShowTrackInfoRunnable implements Runnable {
	final Audio460571 audio;
	final AudioItem item;
	
	Audio460571_ShowTrackInfoRunnable(Audio460571 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Matches Audio460571_TrackInfoCallback with no track info, except that
		// prepareTrackInfoDialog runs before the fields are filled.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
