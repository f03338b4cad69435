/*
 * Handles a finished track info lookup for one bound item: it removes dialog 3, ends the wait,
 * fills the outer activity's track info fields from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460641_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio460641 outer;
    final AudioItem item;

    Audio460641_TrackInfoLoadedListener(Audio460641 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoWait();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog with artist, album and year blanked. Title and
        // description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Runs after every field and the showing flag are set, just before dialog 2 opens.
        outer.disableAllControls();
        outer.showDialog(2);
    }
}
