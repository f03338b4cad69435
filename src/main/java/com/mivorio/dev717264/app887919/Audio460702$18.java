/*
 * Shows the track-info dialog for one AudioItem with only its title and description. The artist,
 * album, year and shoutcast fields are left empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460702$18 implements Runnable {
	final Audio460702 activity;
	final AudioItem val$item;

	Audio460702$18(Audio460702 audio460702, AudioItem audioitem) {
		activity = audio460702;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio460702.hideTrackInfoProgress(activity);
		// Unlike Audio460702$17, this calls prepareTrackInfoDialog before the fields are set.
		Audio460702.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio460702.showTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
