package com.mivorio.dev717264.app887919;

final class Audio460763$17 implements com.mivorio.dev717264.app887919.TrackInfoListener {
    private final com.mivorio.dev717264.app887919.AudioItem item;
    private final com.mivorio.dev717264.app887919.Audio460763 audio;

    Audio460763$17(final com.mivorio.dev717264.app887919.Audio460763 audio, final com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2. A null result still shows the dialog, with blank artist,
     * album and genre.
     */
    @Override
    public final void onTrackInfo(final com.mivorio.dev717264.app887919.TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always blank on this path.
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.updateTrackInfoDialog();
        // Set after the dialog text is updated, so refreshViews sees complete data.
        audio.trackInfoReady = true;
        audio.refreshViews();
        audio.showDialog(2);
    }
}
