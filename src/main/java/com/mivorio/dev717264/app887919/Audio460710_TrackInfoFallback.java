/*
 * Used when no looked-up info is available. It clears and prepares the dialog state first, then
 * fills only the item's title and description, blanks the rest and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio460710_TrackInfoFallback implements Runnable {

    final Audio460710 activity;
    final AudioItem item;

    Audio460710_TrackInfoFallback(final Audio460710 activity, final AudioItem item) {

        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void run() {

        this.activity.removeDialog(3);

        // Both calls run here before the fields are filled. Audio460710_TrackInfoCallback calls
        // prepareTrackInfoDialog only after refreshing the views.
        Audio460710.clearTrackInfo(this.activity);
        Audio460710.prepareTrackInfoDialog(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio460710.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

    }

}
