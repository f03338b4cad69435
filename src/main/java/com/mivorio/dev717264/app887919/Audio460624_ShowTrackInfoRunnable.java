/*
 * Opens dialog 2 for an item using only its title and description. It first removes dialog 3 and
 * calls cancelTrackInfoLoader and stopTimeUpdates, and the other display fields are blanked.
 */
package com.mivorio.dev717264.app887919;

final class Audio460624_ShowTrackInfoRunnable implements Runnable {
	Audio460624_ShowTrackInfoRunnable(Audio460624 theParent, AudioItem theAudioItem) {
		parent = theParent;
		_ai = theAudioItem;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.cancelTrackInfoLoader();
		parent.stopTimeUpdates();
		parent.trackInfoTitle = _ai.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = _ai.description;
		parent.removeTrackInfoDialog();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
	final Audio460624 parent;
	final AudioItem _ai;
}
