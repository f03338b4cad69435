/*
 * Runnable that removes the progress dialog, then opens the track info dialog for one AudioItem,
 * showing only its title and description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460675$18 implements Runnable {
	final Audio460675 activity;
	final AudioItem item;
	
	Audio460675$18(Audio460675 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3); // progress dialog while fetching track info
        Audio460675.access$4900(activity);
        Audio460675.access$5100(activity);
        // These are the same field values that Audio460675$17 sets when trackInfo is null.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		Audio460675.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2); // track info dialog
	}
}
