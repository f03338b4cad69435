/*
 * Runnable that opens the track-info dialog for an AudioItem without any fetched track info: the
 * title and description come from the item and the other info fields are emptied.
 */
package com.mivorio.dev717264.app887919;

final class Audio460612ShowInfoTask implements Runnable {
    final Audio460612 owner;
    final AudioItem item;

    Audio460612ShowInfoTask(Audio460612 audio460612, AudioItem audioItem) {
        owner = audio460612;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        //remove the wait dialog
        this.owner.removeDialog(3);
        // Unlike Audio460612InfoListener, both owner helper calls come before the fields are
        // filled, and showingTrackInfo is set just before showDialog.
        Audio460612.access$4900(this.owner);
        Audio460612.access$5100(this.owner);
        this.owner.infoTitle = item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = item.description;
        Audio460612.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
