package com.mivorio.dev717264.app887919;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audio460753 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio460753 audio460753, AudioItem audioItem) {
        activity = audio460753;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
