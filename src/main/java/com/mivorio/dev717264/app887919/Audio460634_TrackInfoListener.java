/*
 * Takes the metadata result for one Audio460634 item and shows it in dialog 2: title and
 * description come from the item, artist, album and genre from trackInfo, and the comment field
 * stays blank. Audio460634_TrackInfoDefaultsTask calls prepareTrackInfoDialog before filling the
 * fields, but this listener prepares the dialog only after the fields are set and the views
 * refreshed.
 */
package com.mivorio.dev717264.app887919;

final class Audio460634_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634_TrackInfoListener(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. With null trackInfo, artist, album and
            // genre become empty strings.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoGenre = trackInfo.genre;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            // The comment is always cleared, whether or not track info arrived.
            activity.trackInfoComment = "";
            activity.trackInfoDescription = item.description;
            // Views are refreshed only after all six fields are assigned.
            activity.updateTrackInfoViews();
            // showingTrackInfo is set before the dialog is prepared and shown.
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
    }
}
