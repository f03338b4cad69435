/*
 * Fills Audio460678's track fields for an item without a lookup result and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Same steps as the track info listener with every track field blank. Here prepareTrackInfoDialog
 * runs before the fields are set, not after showingTrackInfo.
 */
final class Audio460678_TrackInfoDefaultsTask implements Runnable {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678_TrackInfoDefaultsTask(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before resetTrackInfo, the same first two steps as in the other
        // fallback tasks.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        // Genre and comment are blanked here along with artist and album.
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        // The description, like the title, comes from the item rather than being blanked.
        activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set after updateTrackInfoViews and before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
