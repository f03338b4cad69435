/*
 * Callback that fills Audio460782's track-info fields for one captured item from looked-up
 * metadata and then shows dialog 2. Artist, album and year come from the metadata, and the other
 * fields come from the item or are left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460782_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782_TrackInfoListener(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo ( final TrackMetadata info ) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.outer.removeDialog ( 3 );
        this.outer.resetTrackInfo ();
        this.outer.trackInfoTitle = this.item.title;
        // With no info, artist, album and year become empty strings rather than null. Title and
        // description always come from the item, and genre is always cleared.
        if ( info == null ) {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        } else {
            // Metadata fields are copied as they are, without the empty-string substitution used
            // in the null branch.
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }

        this.outer.trackInfoGenre = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews ();
        // The order is showingTrackInfo, then prepareTrackInfoDialog, then showDialog(2), whereas
        // the defaults task prepares the dialog before filling any field.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog ();
        this.outer.showDialog ( 2 );
    }
}
