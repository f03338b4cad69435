/*
 * Handles a TrackInfo result for one AudioItem in Audio460631. It removes dialog 3, clears the
 * pending lookup, fills the track-info fields and prepares them, dismisses the pending load, then
 * shows dialog 2. A null TrackInfo leaves artist, album and year empty; the Shoutcast field is
 * always cleared, and title and description come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460631$17 implements TrackInfoListener {
    final Audio460631 outer;

    final AudioItem item;

    Audio460631$17(Audio460631 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearPendingInfo();

        outer.mTrackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.mTrackInfoArtist = trackInfo.artist;
            outer.mTrackInfoAlbum = trackInfo.album;
            outer.mTrackInfoYear = trackInfo.year;
        } else {
            outer.mTrackInfoArtist = "";
            outer.mTrackInfoAlbum = "";
            outer.mTrackInfoYear = "";
        }
        outer.mTrackInfoShoutcast = "";
        outer.mTrackInfoDescription = item.description;

        outer.prepareTrackInfoDialog();

        outer.mShowingTrackInfo = true;

        outer.dismissPendingLoad();
        outer.showDialog(2);
    }
}
