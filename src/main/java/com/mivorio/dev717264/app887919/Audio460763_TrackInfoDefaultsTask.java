/*
 * Runnable that opens dialog 2 for one item without looked-up metadata: dialog 3 is removed and
 * the track info state is reset and prepared. The title and uri then come from the item, while
 * artist, album, genre and comment are left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460763_TrackInfoDefaultsTask implements java.lang.Runnable {
    private final com.mivorio.dev717264.app887919.AudioItem item;
    private final com.mivorio.dev717264.app887919.Audio460763 audio;

    Audio460763_TrackInfoDefaultsTask(final com.mivorio.dev717264.app887919.Audio460763 audio, final com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and location. prepareTrackInfoDialog runs before the fields
     * are set, so showingTrackInfo is still unchanged then.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoUrl = item.uri;
        audio.updateTrackInfoViews();
        // showingTrackInfo is set only after updateTrackInfoViews, just before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
