/*
 * Receives track info for one AudioItem and shows it in dialog 2 of an Audio460654 activity, after
 * removing dialog 3. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or are set to empty strings when it is null, so values from an earlier track
 * never carry over, and the shoutcast field is always cleared.
 */
package com.mivorio.dev717264.app887919;

final class Audio460654$17 implements TrackInfoListener {
	final Audio460654 activity;
	final AudioItem item;

	Audio460654$17(Audio460654 audio460654, AudioItem audioitem) {
		activity = audio460654;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio460654.access$4900(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio460654.access$4700(activity);
		activity.showingTrackInfo = true;
		Audio460654.access$5100(activity);
		activity.showDialog(2);
    }
}
