package com.mivorio.dev717264.app887919;

final class Audio460634$18 implements Runnable {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634$18(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same as the no-info path of the TrackInfoListener, except that
        // prepareTrackDialog runs here before the fields are filled.
        activity.removeDialog(3);
        Audio460634.resetTrackState(activity);
        Audio460634.prepareTrackDialog(activity);
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.subtitle = item.subtitle;
        Audio460634.refreshTrackFields(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
