/*
 * Shows dialog 2 with track info drawn only from the AudioItem. It removes dialog 3, resets the
 * state and prepares the dialog. It then takes title and uri from the item and blanks artist,
 * album, description and comment. trackInfoYear is not assigned here, so it keeps whatever
 * resetTrackInfo leaves.
 */
package com.mivorio.dev717264.app887919;

final class Audio460640_TrackInfoDefaultsTask implements Runnable {

	Audio460640_TrackInfoDefaultsTask(Audio460640 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	// Shows the info dialog with only the item's own title and url
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		
		outer.prepareTrackInfoDialog();
		
		// The other fields are cleared so an earlier track's details never show with this item.
		// showingTrackInfo is set before dialog 2 opens.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		// The description is blanked here rather than taken from the item.
		outer.trackInfoDescription = "";
		outer.trackInfoComment = "";
		// The item's uri goes into trackInfoUrl, so both this path and the track-info callback set
		// the url from the item.
		outer.trackInfoUrl = item.uri;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio460640  outer;
	final AudioItem    item;

} /* class Audio460640.18 */
