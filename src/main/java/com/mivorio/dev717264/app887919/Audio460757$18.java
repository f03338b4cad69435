package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog without a lookup: only the title and description come from the item,
 * and every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio460757 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio460757 audio460757, AudioItem item) {
        this.activity = audio460757;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.refreshTrackInfoState();
        // The fields are set before updateTrackInfo() so the dialog shows this item rather than an
        // earlier one.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.trackInfoDialogShown = true;
        activity.showDialog(2);
    }
}
