/*
 * Shows dialog 2 for one item without fetched track info, after removing dialog 3 and calling the
 * activity's task-done and clear-request methods; the title and URL come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460783_ShowTrackInfoRunnable implements Runnable {

    final Audio460783 activity;
    final AudioItem item;

    Audio460783_ShowTrackInfoRunnable(Audio460783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.onTrackInfoTaskDone();
        activity.clearTrackInfoRequest();

        // Shows the item's own data without extra track info.
        activity.infoTitle = item.title;
        // Blanks replace any values left from an earlier track.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        // Runs only after every field is set, so the views show this item's values.
        activity.updateTrackInfoViews();
        activity.infoAvailable = true;
        activity.showDialog(2);
    }
}
