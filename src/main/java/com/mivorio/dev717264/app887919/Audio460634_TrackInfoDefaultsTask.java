/*
 * Runnable that opens dialog 2 for one Audio460634 item using only the item's title and
 * description, blanking artist, album, genre and comment after dialog 3 is removed and the track
 * info state is reset.
 */
package com.mivorio.dev717264.app887919;

final class Audio460634_TrackInfoDefaultsTask implements Runnable {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634_TrackInfoDefaultsTask(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same as the no-info path of the tags listener, except that
        // prepareTrackInfoDialog runs here before the fields are filled.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        // Refreshes the views only after every field is assigned.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
