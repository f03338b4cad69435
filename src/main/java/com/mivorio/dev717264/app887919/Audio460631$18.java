/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and Shoutcast cleared. It first removes dialog 3 and clears the pending
 * lookup and load.
 */
package com.mivorio.dev717264.app887919;

final class Audio460631$18 implements Runnable {
    final Audio460631 outer;

    final AudioItem item;

    Audio460631$18(Audio460631 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingInfo();
        outer.dismissPendingLoad();

        outer.mTrackInfoTitle = item.title;
        outer.mTrackInfoArtist = "";
        outer.mTrackInfoAlbum = "";
        outer.mTrackInfoYear = "";
        outer.mTrackInfoShoutcast = "";
        outer.mTrackInfoDescription = item.description;

        outer.prepareTrackInfoDialog();

        outer.mShowingTrackInfo = true;
        outer.showDialog(2);
    }
}
