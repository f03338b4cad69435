/*
 * Takes a TrackInfoTask result for one Audio460646 item, writes it into the screen's track-info
 * fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 even when trackInfo is null, with artist, album and year left blank. Title and
 * description always come from the item, not from the lookup.
 */
final class Audio460646_TrackInfoCallback implements TrackInfoTask.Listener {
    Audio460646_TrackInfoCallback( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackMetadata trackInfo) {
        outer.removeDialog( 3 );
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // For example, a result with artist "A", album "B" and year "C" copies those three values,
        // and Shoutcast is set to "" on both branches.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // This is called after the fields are written and showingTrackInfo is set, right before
        // showDialog(2).
        outer.prepareTrackInfoDialog();
        outer.showDialog( 2 );
    }

    final Audio460646 outer;
    final AudioItem item;
}
