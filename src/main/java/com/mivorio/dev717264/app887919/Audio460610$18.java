package com.mivorio.dev717264.app887919;

final class Audio460610$18 implements Runnable {
    final Audio460610 outer;

    private final AudioItem item;

    Audio460610$18(Audio460610 audio460610, AudioItem audioItem) {
        super();
        outer = audio460610;

        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio460610.resetTrackInfo(outer);
        Audio460610.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio460610.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
