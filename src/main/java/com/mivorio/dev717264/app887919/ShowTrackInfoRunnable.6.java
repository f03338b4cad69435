package com.mivorio.dev717264.app887919;

/**
 * Shows the item's own title and description without any lookup, blanking the other fields. Dialog
 * 3 is removed before dialog 2 is shown.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog( 3 );
        outer.clearTrackInfo();
        outer.clearTrackInfoGui();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.dumpTrackInfoVariables();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

    final Audio460646 outer;
    final AudioItem item;
}
