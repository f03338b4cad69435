package com.mivorio.dev717264.app887919;

final class ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio460661 audio;

    ShowTrackInfoRunnable(Audio460661 audio460661, AudioItem audioItem) {
        audio = audio460661;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the info callback without track info. Every field is reset so nothing from an
        // earlier track is left behind.
        audio.removeDialog(3);
        audio.removeLoadingDialog();
        audio.setSelfAsListenerSurface();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.setInfoView();
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
