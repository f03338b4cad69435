/*
 * Shows the track-info dialog for an item without fetched details. After dialog 3 is removed and
 * the fields are reset, title and description come from the item and the other fields are cleared.
 * Unlike the listener path, this prepares the dialog before setting the fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460601$18 implements Runnable {
    final Audio460601 activity;
	final AudioItem item;

    Audio460601$18(Audio460601 audio460601, AudioItem audioitem) {
	     activity=audio460601;
		 item=audioitem;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio460601.resetTrackInfo(activity);
        Audio460601.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460601.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
