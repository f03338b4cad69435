/*
 * Shows the track-info dialog with only the AudioItem's title and description when no metadata is
 * available.
 */
package com.mivorio.dev717264.app887919;

final class Audio460576$18 implements Runnable {
	final Audio460576 owner;
	final AudioItem item;

	Audio460576$18(Audio460576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// can't get metadata - just show the item title and description
		owner.removeDialog(3);
		Audio460576.resetTrackInfoState(owner);
		Audio460576.hideTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		// Metadata fields are blanked rather than left over from the previous item. Here the views
		// are hidden before binding, the reverse of the TrackInfo path.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio460576.bindTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
