/*
 * Runnable that replaces dialog 3 with dialog 2, with every track info field blank except the url,
 * which is the item's uri.
 */
package com.mivorio.dev717264.app887919;

final class Audio460761_TrackInfoDefaultsTask implements Runnable {
    final Audio460761 activity;
    final AudioItem item;
    Audio460761_TrackInfoDefaultsTask(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // prepareTrackInfoDialog runs right after the reset, before any field is assigned and
        // before showingTrackInfo is set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoUrl = item.uri;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoDescription = "";
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
