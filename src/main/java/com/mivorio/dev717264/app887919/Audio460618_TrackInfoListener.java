/*
 * Turns one item's TrackInfoTask result into Audio460618's track-info fields and opens dialog 2.
 * The title and uri always come from the item; artist, album and genre come from the result when
 * it is not null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460618_TrackInfoListener
        implements
            TrackInfoTask.Listener {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618_TrackInfoListener(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and genre blanked so no earlier
        // track's values remain.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is cleared on both branches, because no fetched value feeds it.
        activity.trackInfoComment = "";
        activity.trackInfoUrl = item.uri;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called after updateTrackInfoViews here, the reverse of the order in the defaults task.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
