/*
 * Listener bound to one Audio460592 and one AudioItem that turns a track-info result into the
 * activity's displayed fields. It closes dialog 3 and resets the fields. It then copies the item's
 * title and uri and the metadata's artist, album and genre. Finally it refreshes the views and
 * prepares and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460592_TrackInfoCallback implements TrackInfoTask.Listener {

        final Audio460592 owner;
        final AudioItem item;

        Audio460592_TrackInfoCallback(Audio460592 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata trackInfo) {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // A null trackInfo clears artist, album and genre, so values from a track shown
            // earlier don't carry over.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoGenre = trackInfo.genre;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }
            // The comment field is blanked on every call, whatever the metadata holds.
            owner.trackInfoComment = "";
            // The url comes from the item, not from the metadata.
            owner.trackInfoUrl = item.uri;

            owner.updateTrackInfoViews();

            // showingTrackInfo is set after updateTrackInfoViews and before prepareTrackInfoDialog
            // runs.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();

            owner.showDialog(2);
        }
}
