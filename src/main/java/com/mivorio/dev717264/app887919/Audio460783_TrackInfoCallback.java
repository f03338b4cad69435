/*
 * Writes a finished lookup into the activity's info fields and shows dialog 2. Title and url come
 * from the item; artist, album and year come from the result when there is one.
 */
package com.mivorio.dev717264.app887919;

final class Audio460783_TrackInfoCallback implements TrackInfoListener {

    final Audio460783 activity;
    final AudioItem item;

    Audio460783_TrackInfoCallback(Audio460783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.onTrackInfoTaskDone();

        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            // With a null result these three become empty strings; infoComment is empty in every
            // case.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfoViews();
        activity.infoAvailable = true;
        activity.clearTrackInfoRequest();
        activity.showDialog(2);
    }
}
