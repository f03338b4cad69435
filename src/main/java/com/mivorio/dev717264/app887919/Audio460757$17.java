package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track info fields from a lookup and then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio460757 activity;
    final AudioItem item;

    TrackInfoCallback(Audio460757 audio460757, AudioItem item) {
        this.activity = audio460757;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.infoTitle = item.title;
        // When info is null, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if(info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // All fields are set before updateTrackInfo() and showDialog(2) so the dialog shows this
        // track's values.
        activity.updateTrackInfo();
        activity.trackInfoDialogShown = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);
    }
}
