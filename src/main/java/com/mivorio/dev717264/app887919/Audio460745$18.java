/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and the shoutcast field left blank.
 */
package com.mivorio.dev717264.app887919;

final class Audio460745$18 implements Runnable {
	final Audio460745 outer;
	final AudioItem item;

	Audio460745$18(Audio460745 audio460745, AudioItem audioItem) {
		outer = audio460745;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.onTrackInfoFetchFinished();
		// Unlike the TrackInfoListener path, initTrackInfoListener runs here before the fields are
		// set.
		outer.initTrackInfoListener();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfoBitmap();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
