/*
 * Fills the owner's track-info fields from the AudioItem's title and URI alone, leaving the others
 * empty, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoFallbackRunnable implements Runnable {

        final Audio460592 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // Same fields as Audio460592_TrackInfoCallback with null info. Here
            // prepareTrackInfoDialog runs before showingTrackInfo becomes true.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoUrl = item.uri;
            owner.updateTrackInfoViews();
            // Set after the views are refreshed and just before dialog 2 is shown.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
}
