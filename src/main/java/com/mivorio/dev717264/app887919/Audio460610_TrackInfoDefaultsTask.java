/*
 * Runnable that opens Audio460610's track-info dialog from the item's title and description only,
 * blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev717264.app887919;

final class Audio460610_TrackInfoDefaultsTask implements Runnable {
    final Audio460610 outer;

    private final AudioItem item;

    Audio460610_TrackInfoDefaultsTask(Audio460610 audio, AudioItem audioItem) {
        super();
        outer = audio;

        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Called before the fields are assigned, whereas the listener calls it after
        // updateTrackInfoViews.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        // Set just before dialog 2 is requested.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
