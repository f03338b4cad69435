/*
 * Fills the outer Audio460772's track-info fields for one AudioItem from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460772$17 implements TrackInfoListener {
	final Audio460772 outer;
	final AudioItem item;

	Audio460772$17(Audio460772 arg0, AudioItem arg1) {
		super();
		this.outer = arg0;
		this.item = arg1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		//REM: The title comes from the playlist item:
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left as empty
		// strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			String empty = "";
			outer.trackInfoArtist = empty;
			outer.trackInfoAlbum = empty;
			outer.trackInfoYear = empty;
		}
		outer.trackInfoShoutcast = "";
		// The title and description always come from the playlist item, whatever the lookup
		// returned.
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
