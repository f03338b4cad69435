/*
 * Opens the info dialog for one item without any metadata: the same steps as AudioItemInfoCallback
 * given null, with artist, album, year and the shoutcast field left blank and title and
 * description taken from the item.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemShowDialogRunnable implements Runnable {
    final Audio460812 outer;
    private final AudioItem item;

    AudioItemShowDialogRunnable(Audio460812 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.infoScrollY = 0;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
