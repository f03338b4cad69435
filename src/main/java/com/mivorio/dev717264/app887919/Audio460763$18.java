package com.mivorio.dev717264.app887919;

final class Audio460763$18 implements java.lang.Runnable {
    private final com.mivorio.dev717264.app887919.AudioItem item;
    private final com.mivorio.dev717264.app887919.Audio460763 audio;

    Audio460763$18(final com.mivorio.dev717264.app887919.Audio460763 audio, final com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and location. Views refresh before the fields are set, so
     * trackInfoReady is still unchanged then.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.refreshViews();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.updateTrackInfoDialog();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
