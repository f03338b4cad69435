/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields set empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460580$18 implements Runnable {
    final /* synthetic */ Audio460580 owner;

    final /* synthetic */ AudioItem item;

    Audio460580$18(Audio460580 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio460580.access$4900(this.owner);
        // Both owner helpers run here before the fields are set, whereas the listener in
        // Audio460580$17 calls access$5100 after them.
        Audio460580.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio460580.access$4700(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
