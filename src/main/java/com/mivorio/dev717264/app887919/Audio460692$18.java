/*
 * Switches the Audio460692 instance to track info for the given AudioItem, calling its display
 * methods, filling the trackInfo fields, then showing dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460692$18 implements Runnable {

    Audio460692$18(Audio460692 name, AudioItem audioItem) {
        this.outer = name;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.showTextInfo();
        outer.loadAlbumArt();
        // Only the title and description come from the item; the other fields are cleared so
        // values from an earlier track do not remain.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showHideAlbumArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio460692 outer;
    private final AudioItem item;
}
