/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast fields blanked. Unlike Audio460560$17, it calls prepareTrackInfoDialog
 * before setting those fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460560$18 implements Runnable {
	final Audio460560 activity;
	final AudioItem item;

	Audio460560$18(Audio460560 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoPending();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshNowPlayingInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
