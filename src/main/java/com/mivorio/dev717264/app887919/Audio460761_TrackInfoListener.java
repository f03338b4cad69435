/*
 * Receives a track info result for one item, copies its title, artist and album into the
 * activity's fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460761_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460761 activity;
    final AudioItem item;

    Audio460761_TrackInfoListener(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The uri comes from the captured item, never from the metadata.
        activity.trackInfoUrl = item.uri;
        // A null result still opens the dialog; the three fields become empty strings, so values
        // from the previous item are overwritten rather than carried over.
        if (trackInfo != null) {
            activity.trackInfoTitle = trackInfo.getSongTitle();
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoDescription = "";
        activity.updateTrackInfoViews();
        // Fields and flag are set before showDialog(2) so the dialog is built from this item's
        // values.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
