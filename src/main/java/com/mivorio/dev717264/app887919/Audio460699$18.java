/*
 * Shows track info for one captured AudioItem using only the item's title and description,
 * clearing artist, album, year and shoutcast before showing dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460699$18 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460699 owner;
    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460699$18(com.mivorio.dev717264.app887919.Audio460699 audio460699, com.mivorio.dev717264.app887919.AudioItem audioItem) {
        this.owner = audio460699;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        com.mivorio.dev717264.app887919.Audio460699.access$4900(owner);
        // Unlike Audio460699$17, access$5100 runs here before the fields are filled and before
        // showingTrackInfo becomes true.
        com.mivorio.dev717264.app887919.Audio460699.access$5100(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.mivorio.dev717264.app887919.Audio460699.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
