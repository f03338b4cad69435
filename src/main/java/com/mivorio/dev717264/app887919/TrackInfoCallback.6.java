package com.mivorio.dev717264.app887919;

/**
 * Shows dialog 2 even when trackInfo is null, with artist, album and year left blank. Title and
 * description always come from the item, not from the lookup.
 */
final class TrackInfoCallback implements TrackInfoListener {
    TrackInfoCallback( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo) {
        outer.removeDialog( 3 );
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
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
        outer.dumpTrackInfoVariables();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoGui();
        outer.showDialog( 2 );
    }

    final Audio460646 outer;
    final AudioItem item;
}
