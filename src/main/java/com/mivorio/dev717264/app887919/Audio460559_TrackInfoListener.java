/*
 * Builds the Audio460559 info dialog from a finished tag read. Artist, album and genre come from
 * the metadata when it is present, while the title and description always come from the item. It
 * closes dialog 3 first, then updates the views and opens dialog 2 last.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields from the fetched info, then shows dialog 2.
 */
final class Audio460559_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460559 owner;
    final AudioItem item;
    
    Audio460559_TrackInfoListener(final Audio460559 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Taken from the item rather than the metadata, so the title shows even when no tags were
        // read.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // These fields are copied without checks, so whatever the metadata holds, null
            // included, reaches updateTrackInfoViews.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        }
        else {
            // Null info blanks artist, album and genre, so values from an earlier item are not
            // shown.
            this.owner.trackInfoGenre = (this.owner.trackInfoAlbum = (this.owner.trackInfoArtist = ""));
        }
        // The comment is always cleared because the tags give none here.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are updated and just before dialog 2 opens.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
