/*
 * Runnable that fills the activity's track-info fields from the item alone, clearing artist,
 * album, year and the shoutcast field and resetting the scroll position, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackDialogRunnable implements Runnable {
    final Audio460753 activity;
    final AudioItem item;

    TrackDialogRunnable(Audio460753 audio460753, AudioItem audioItem) {
        activity = audio460753;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The pending task and the item being looked up are cleared first, so the activity no
        // longer treats a lookup as in progress.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
