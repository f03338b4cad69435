/*
 * Opens track-info dialog 2 using only the item's title and description. First it removes dialog 3
 * and calls access$4900 and access$5100 on the owner. It then blanks artist, album, year and
 * shoutcast and calls access$4700.
 */
package com.mivorio.dev717264.app887919;

final class Audio460561_ShowTrackInfoRunnable implements Runnable {
    final Audio460561 owner;
    final AudioItem item;

    Audio460561_ShowTrackInfoRunnable(Audio460561 audio460561, AudioItem item) {
        owner = audio460561;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio460561.access$4900(owner);
        Audio460561.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // Blanking these fields keeps an earlier track's values out of the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460561.access$4700(owner);

        // Show dialog
        owner.showingTrackInfo = true;
        // showingTrackInfo is already true here, so it is set when showDialog runs the activity's
        // dialog callbacks.
        owner.showDialog(2);
    }
}
