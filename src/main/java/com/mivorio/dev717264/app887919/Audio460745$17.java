/*
 * Fills Audio460745's track-info fields from a fetched TrackInfo, or with blanks when none came
 * back, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460745$17 implements TrackInfoListener {
	final Audio460745 outer;
	final AudioItem item;

	Audio460745$17(Audio460745 audio460745, AudioItem audioItem) {
		outer = audio460745;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.onTrackInfoFetchFinished();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year empty and with the
		// title and description taken from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfoBitmap();
		outer.showingTrackInfo = true;
		outer.initTrackInfoListener();
		outer.showDialog(2);
	}
}
