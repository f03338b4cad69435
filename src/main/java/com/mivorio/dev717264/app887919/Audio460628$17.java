/*
 * Shows received track info for an item in the activity: clears earlier info, takes title and
 * description from the item and artist, album and year from the info, or empty strings when info
 * is null, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460628$17 implements TrackInfoListener {
    final Audio460628 activity;
    final AudioItem item;

    Audio460628$17(Audio460628 activity, AudioItem pItem) {
        this.activity = activity;
        this.item = pItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackTitle = item.title;
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.setTrackInfoDrawable();

        activity.showingTrackInfo = true;
        activity.updatePlayPauseButtons();
        activity.showDialog(2);
    }
}
