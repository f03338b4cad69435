/*
 * Handles the result of a track-info lookup for one item. It removes dialog 3, clears the
 * activity's track-info fields, fills them from the item and the returned info, updates the views
 * and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info dialog from the loaded track info and shows it.
 */
final class Audio460708$17 implements TrackInfoListener {
    final com.mivorio.dev717264.app887919.Audio460708 self;
    final com.mivorio.dev717264.app887919.AudioItem item;

     Audio460708$17(com.mivorio.dev717264.app887919.Audio460708 self,
                           com.mivorio.dev717264.app887919.AudioItem item) {
        this.self = self;
        this.item = item;
     }

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo
			) {
        self.removeDialog(3);
        self.clearTrackInfo();

        self.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank while the item's title and description
        // are still shown.
        if (trackInfo != null) {
            self.trackInfoArtist = trackInfo.artist;
            self.trackInfoAlbum = trackInfo.album;
            self.trackInfoYear = trackInfo.year;
        } else {
            self.trackInfoArtist = "";
            self.trackInfoAlbum = "";
            self.trackInfoYear = "";
        }
        self.trackInfoShoutcast = "";
        self.trackInfoDescription = item.description;
        self.updateTrackInfoViews();
        self.showingTrackInfo = true;
        self.prepareTrackInfoDialog();
        self.showDialog(2);
	}
}
