/*
 * Handles a ready track info result for one item. It removes dialog 3, calls
 * Audio460771.access$4900 and fills title, artist, album, year, shoutcast and description. It then
 * calls access$4700, marks the info as showing, calls access$5100 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460771_TrackInfoReadyListener implements com.mivorio.dev717264.app887919.TrackInfoListener {
    final Audio460771 owner;
    final AudioItem item;

    Audio460771_TrackInfoReadyListener(Audio460771 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio460771.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // The null case is tested first here: with no result, artist, album and year become empty
        // strings instead of null.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460771.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio460771.access$5100(owner);
        owner.showDialog(2);
    }
}
