/*
 * Fills the Audio460646 track-info fields straight from one AudioItem and opens dialog 2, with no
 * metadata result involved; the screen hands it out as its defaults task.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the item's own title and description without any lookup, blanking the other fields. Dialog
 * 3 is removed before dialog 2 is shown.
 */
final class Audio460646_ShowTrackInfoRunnable implements Runnable {
    Audio460646_ShowTrackInfoRunnable( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog( 3 );
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before any field is set, whereas the metadata callback
        // calls it after updateTrackInfoViews.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

    final Audio460646 outer;
    final AudioItem item;
}
