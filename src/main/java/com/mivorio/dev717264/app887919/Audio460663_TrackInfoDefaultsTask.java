/*
 * Runnable for one Audio460663 item that closes dialog 3 and opens dialog 2 built from the item
 * alone.
 */
package com.mivorio.dev717264.app887919;

final class Audio460663_TrackInfoDefaultsTask implements Runnable {

	final Audio460663 owner;
	final AudioItem item;
	
	Audio460663_TrackInfoDefaultsTask(Audio460663 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the info dialog without fetched details. Title and description come from the item,
		// and every other field is blank.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Called before the fields are set, whereas Audio460663_TrackInfoListener calls it after
		// updateTrackInfoViews.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
