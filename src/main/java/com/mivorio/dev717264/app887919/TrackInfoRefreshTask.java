/*
 * Fills the owner's track-info fields from an AudioItem when no further details are available. The
 * title and description come from the item, while artist, album, year and shoutcast are set to
 * empty strings. After removing dialog 3 and making the owner's calls, it marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoRefreshTask implements Runnable {
    final Audio460771 owner;
    final AudioItem item;

    TrackInfoRefreshTask(Audio460771 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same fields as Audio460771_TrackInfoReadyListener with no info. Here access$5100 runs before the fields
     * are set, not after access$4700.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio460771.access$4900(owner);
        Audio460771.access$5100(owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio460771.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
