/*
 * Runnable that opens dialog 2 for one Audio460686 item without using any lookup result. It
 * removes dialog 3 and resets the fields. It blanks everything except the title and description
 * taken from the item, then refreshes the views and shows the dialog.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio460686_TrackInfoDefaultsTask implements Runnable {
    final Audio460686 owner;
    final AudioItem item;
    
    Audio460686_TrackInfoDefaultsTask(final Audio460686 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled and before
        // showingTrackInfo is set, the reverse of the listener order.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // Blanked so artist, album, year and shoutcast values from an earlier item do not remain.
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
