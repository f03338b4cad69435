/*
 * Turns a finished lookup for one item into dialog 2. The owner's fields are filled from the
 * TrackInfo result and the item's title and description.
 */
package com.mivorio.dev717264.app887919;

final class Audio460561_TrackInfoDialogListener implements TrackInfoListener {
    final Audio460561 owner;
    final AudioItem item;

    Audio460561_TrackInfoDialogListener(Audio460561 audio460561, AudioItem item) {
        owner = audio460561;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        Audio460561.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog; artist, album and year then become empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460561.access$4700(owner);

        // Show dialog
        owner.showingTrackInfo = true;
        // Unlike Audio460561_ShowTrackInfoRunnable, access$5100 runs here after the fields and
        // flag are set, not before them.
        Audio460561.access$5100(owner);
        owner.showDialog(2);
    }
}
