package com.mivorio.dev717264.app887919;

final class Audio460634$17 implements TrackInfoListener {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634$17(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. With null trackInfo, artist, album and
            // genre become empty strings.
            activity.removeDialog(3);
            Audio460634.resetTrackState(activity);
            activity.trackTitle = item.title;
            if (trackInfo != null) {
                activity.artist = trackInfo.artist;
                activity.album = trackInfo.album;
                activity.genre = trackInfo.genre;
            } else {
                activity.artist = "";
                activity.album = "";
                activity.genre = "";
            }
            // The comment is always cleared, whether or not track info arrived.
            activity.comment = "";
            activity.subtitle = item.subtitle;
            Audio460634.refreshTrackFields(activity);
            // trackInfoLoaded is set before the dialog is prepared and shown.
            activity.trackInfoLoaded = true;
            Audio460634.prepareTrackDialog(activity);
            activity.showDialog(2);
    }
}
