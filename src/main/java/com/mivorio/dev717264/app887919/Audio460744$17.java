package com.mivorio.dev717264.app887919;

/**
 * Implementation of the {@link TrackInfoListener} interface that shows the track info dialog for an audio item.
 */
final class Audio460744$17 implements TrackInfoListener {

	/** Holds a reference to the item that the metadata was requested for */
	final AudioItem item;

	/** A reference to the owning {@link Audio460744} */
	final Audio460744 owner;

	/**
	 * Constructs this implementation with a reference to the {@link Audio460744}
	 * 
	 * @param owner
	 * @param item
	 */
	Audio460744$17(final Audio460744 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

/* (non-Javadoc)
 * @see com.mivorio.dev717264.app887919.TrackInfoListener#onTrackInfo(com.mivorio.dev717264.app887919.TrackInfo)
 */@Override	
public final void onTrackInfo(final TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio460744.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio460744.access$4700(owner);
		// Set before showDialog so the owner's state already marks the dialog as showing.
		owner.showingTrackInfo = true;
		Audio460744.access$5100(owner);
		owner.showDialog(2);
	}
}
