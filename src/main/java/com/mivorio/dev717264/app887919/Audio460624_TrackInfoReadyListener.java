/*
 * Copies a TrackInfo result's artist, album and year, with the item's title and description, into
 * the parent, then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460624_TrackInfoReadyListener implements TrackInfoListener {
	Audio460624_TrackInfoReadyListener(Audio460624 theParent, AudioItem ai) {
		parent = theParent;
		_ai = ai;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		parent.removeDialog(3);
		parent.cancelTrackInfoLoader();
		parent.trackInfoTitle = _ai.title;
		// On null, the three metadata fields become empty strings and the dialog still opens.
		if (trackInfo != null) {
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = _ai.description;
		parent.removeTrackInfoDialog();
		parent.showingTrackInfo = true;
		// stopTimeUpdates runs just before showDialog(2) here, but before the fields in the show
		// runnable.
		parent.stopTimeUpdates();
		parent.showDialog(2);
	}
	
	final Audio460624 parent;
	final AudioItem _ai;
}
