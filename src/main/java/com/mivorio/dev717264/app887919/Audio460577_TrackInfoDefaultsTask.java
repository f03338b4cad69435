/*
 * Shows dialog 2 for one item using only the item's own title and description, with artist, album,
 * year and Shoutcast blanked. It removes dialog 3 and resets the owning screen's track info first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460577_TrackInfoDefaultsTask implements Runnable {
    final Audio460577 owner;
    final AudioItem item;

    Audio460577_TrackInfoDefaultsTask(Audio460577 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info, but here prepareTrackInfoDialog runs before the fields
        // are filled and before showingTrackInfo is set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        // Title and description are copied from the item as is, so a null in either reaches the
        // screen unchanged.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
