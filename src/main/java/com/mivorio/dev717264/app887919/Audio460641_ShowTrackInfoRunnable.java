package com.mivorio.dev717264.app887919;

final class Audio460641_ShowTrackInfoRunnable implements Runnable {
    final Audio460641 outer;
    final AudioItem item;

    Audio460641_ShowTrackInfoRunnable(Audio460641 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens the same dialog as Audio460641_TrackInfoLoadedListener, but built from the item alone: every
        // metadata field is blanked and only title and description are set.
        outer.removeDialog(3);
        outer.finishTrackInfoWait();
        outer.disableAllControls();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
