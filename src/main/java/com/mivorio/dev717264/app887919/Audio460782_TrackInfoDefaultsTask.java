/*
 * Runnable that opens track-info dialog 2 for one item without looked-up metadata. Before filling
 * any field it removes dialog 3, then resets and prepares the dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460782_TrackInfoDefaultsTask implements Runnable {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782_TrackInfoDefaultsTask(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other info field blank, following
        // the same dialog 3 to dialog 2 sequence.
        this.outer.removeDialog ( 3 );
        this.outer.resetTrackInfo ();
        this.outer.prepareTrackInfoDialog ();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        // Year and genre are both blanked here, whereas the listener sets year from the metadata
        // and always blanks genre.
        this.outer.trackInfoYear = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews ();
        // The flag is set after the views are updated and before showDialog(2).
        this.outer.showingTrackInfo = true;
        this.outer.showDialog ( 2 );
    }
}
