/*
 * Fills the activity's track-info fields and shows dialog 2 after removing dialog 3. Title and
 * description come from the item. Artist, album and year come from trackInfo, or are empty when it
 * is null, and the shoutcast field is cleared. The views are refreshed before the dialog is
 * prepared and shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460601$17 implements TrackInfoListener {
    final Audio460601 activity;
    final AudioItem item;

    Audio460601$17(Audio460601 audio460601, AudioItem audioitem) {
	    activity=audio460601;
	    item=audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio460601.resetTrackInfo(activity);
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
        Audio460601.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio460601.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
