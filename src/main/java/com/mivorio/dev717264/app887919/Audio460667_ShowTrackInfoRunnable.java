/*
 * Opens dialog 2 using only the item's title and description. It removes dialog 3 and clears the
 * dialog and progress-dialog variables, then blanks artist, album, year and shoutcast, checks the
 * variables and sets the flag.
 */
package com.mivorio.dev717264.app887919;

final class Audio460667_ShowTrackInfoRunnable implements Runnable {
    final Audio460667 activity;
    final AudioItem item;

    Audio460667_ShowTrackInfoRunnable(final Audio460667 activity, final AudioItem item1) {
        this.activity = activity;
        this.item = item1;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearDialogVariables();
        this.activity.clearProgressDialogVariables();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // checkTrackDialogVariables follows every assignment, so it sees this item's values.
        this.activity.checkTrackDialogVariables();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
