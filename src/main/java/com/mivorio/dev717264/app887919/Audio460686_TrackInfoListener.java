/*
 * Callback that fills the activity's shared track info fields for one captured Audio460686 item
 * and then swaps dialog 3 for dialog 2. The title and description come from the item. Artist,
 * album and year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Audio460686_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460686 owner;
    final AudioItem item;
    
    Audio460686_TrackInfoListener(final Audio460686 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        // The reset runs first, so any field not assigned below keeps only what resetTrackInfo
        // leaves.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, because the result never supplies it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set only after every field is assigned.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
