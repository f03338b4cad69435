/*
 * Shows the track-info dialog for an item without any looked-up info: after removing dialog 3 and
 * clearing, only the item's title and description are filled and the other fields are blanked.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio460708$18 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460708 self;
    final com.mivorio.dev717264.app887919.AudioItem item;

     Audio460708$18(com.mivorio.dev717264.app887919.Audio460708 self,
                           com.mivorio.dev717264.app887919.AudioItem item) {
        this.self = self;
        this.item = item;
     }

	@Override
	public final void run() {
        self.removeDialog(3);
        self.clearTrackInfo();
        // Unlike Audio460708$17, prepareTrackInfoDialog runs here before the fields are filled.
        self.prepareTrackInfoDialog();

        self.trackInfoTitle = item.title;
        self.trackInfoArtist = "";
        self.trackInfoAlbum = "";
        self.trackInfoYear = "";
        self.trackInfoShoutcast = "";
        self.trackInfoDescription = item.description;
        self.updateTrackInfoViews();
        self.showingTrackInfo = true;
        self.showDialog(2);
	}
}
