/*
 * Fallback that opens the same dialog 2 as Audio460654$17 but fills in only the item's title and
 * description, clearing artist, album, shoutcast and year; dialog 3 is removed first, and
 * access$5100 runs before the fields are set instead of after access$4700.
 */
package com.mivorio.dev717264.app887919;

final class Audio460654$18 implements Runnable {
	final Audio460654 activity;
	final AudioItem item;

	Audio460654$18(Audio460654 audio460654, AudioItem audioitem) {
		activity = audio460654;
		item = audioitem;
	}

	@Override
    public final void run () {
		activity.removeDialog(3);
		Audio460654.access$4900(activity);
		Audio460654.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
		Audio460654.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
