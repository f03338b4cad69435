/*
 * Runnable that shows Audio460618's track-info dialog from the item alone, for the path where no
 * metadata is used.
 */
package com.mivorio.dev717264.app887919;

final class Audio460618_TrackInfoDefaultsTask implements Runnable {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618_TrackInfoDefaultsTask(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and URL, blanking the other fields like the null branch
        // of Audio460618_TrackInfoListener.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs before the fields are filled, whereas the listener calls it
        // after updateTrackInfoViews.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        // No description is assigned here; the uri fills the URL field instead.
        activity.trackInfoUrl = item.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
