/*
 * Opens dialog 2 when no tags are available. It first closes dialog 3 and resets the owner's
 * fields, then fills only the item-derived fields before refreshing the views.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog with only the item's title and description, and blanks artist, album,
 * genre and comment.
 */
final class Audio460559_TrackInfoDefaultsTask implements Runnable {
    final Audio460559 owner;
    final AudioItem item;
    
    Audio460559_TrackInfoDefaultsTask(final Audio460559 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // prepareTrackInfoDialog runs before any field is set here, the reverse of the listener's
        // order.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        // The chained assignment gives artist, album and genre the same empty string in one
        // statement.
        this.owner.trackInfoGenre = (this.owner.trackInfoAlbum = (this.owner.trackInfoArtist = ""));
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
