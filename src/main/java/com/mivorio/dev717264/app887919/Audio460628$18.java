/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast all set empty; unlike the TrackInfoListener version it needs no fetched info.
 */
package com.mivorio.dev717264.app887919;

final class Audio460628$18 implements Runnable {
    final Audio460628 activity;
    final AudioItem item;

    Audio460628$18(Audio460628 activity, AudioItem pItem) {
        this.activity = activity;
        item = pItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.updatePlayPauseButtons();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.setTrackInfoDrawable();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
