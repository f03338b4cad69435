/*
 * On a lookup result, fills Audio460692's track-info fields from two sources: the title and
 * description always come from the captured item, and the artist, album and year come from the
 * metadata when it is present.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the outer activity's track-info fields for the captured item, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio460692_TrackInfoListener implements TrackInfoTask.Listener {

    Audio460692_TrackInfoListener(Audio460692 name, AudioItem audioItem) {
        this.outer = name;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before anything else, so it is gone on both the null and the
        // non-null path.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // Null metadata blanks the three tag fields instead of leaving values from an earlier
            // item in place.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // Opened last, after every field and the flag hold this item's values.
        outer.showDialog(2);
    }

    private final Audio460692 outer;
    private final AudioItem item;
}
