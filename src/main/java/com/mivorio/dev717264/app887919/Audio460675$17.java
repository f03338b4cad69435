/*
 * Handles a finished track-info lookup for one AudioItem by removing the progress dialog, filling
 * the activity's trackInfo fields and opening the track info dialog. Title and description always
 * come from the item. Artist, album and year come from trackInfo, or are blank when it is null.
 * The shoutcast field is always blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460675$17 implements TrackInfoListener {
	final Audio460675 activity;
	final AudioItem item;
	
	Audio460675$17(Audio460675 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3); // progress dialog while fetching track info
        Audio460675.access$4900(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
            
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460675.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio460675.access$5100(activity);
        activity.showDialog(2); // track info dialog
	}
}
