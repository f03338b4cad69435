/*
 * Fills the activity's track info fields from one lookup result and the item fixed at
 * construction, then swaps dialog 3 for dialog 2. The title and uri always come from the item, and
 * only artist, album and genre come from the metadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460763_TrackInfoListener implements com.mivorio.dev717264.app887919.TrackInfoTask.Listener {
    private final com.mivorio.dev717264.app887919.AudioItem item;
    private final com.mivorio.dev717264.app887919.Audio460763 audio;

    Audio460763_TrackInfoListener(final com.mivorio.dev717264.app887919.Audio460763 audio, final com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2. A null result still shows the dialog, with blank artist,
     * album and genre.
     */
    @Override
    public final void onTrackInfo(final com.mivorio.dev717264.app887919.TrackMetadata trackInfo) {
        audio.removeDialog(3);
        // resetTrackInfo runs before any assignment, so every field written below replaces
        // whatever the reset leaves.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // The comment is always blank on this path.
        audio.trackInfoComment = "";
        // The uri is taken from the item even when metadata is present.
        audio.trackInfoUrl = item.uri;
        audio.updateTrackInfoViews();
        // Set after the track info views are updated, so prepareTrackInfoDialog sees complete data.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
