/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev717264.app887919;

final class Audio460772$18 implements Runnable {
	final Audio460772 outer;
	final AudioItem item;

	Audio460772$18(Audio460772 arg0, AudioItem arg1) {
		super();
		this.outer = arg0;
		this.item = arg1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfoDialog();
		//REM: The title comes from the playlist item:
		outer.trackInfoTitle = item.title;
		String empty = "";
		outer.trackInfoArtist = empty;
		outer.trackInfoAlbum = empty;
		outer.trackInfoYear = empty;
		outer.trackInfoShoutcast = empty;
		outer.trackInfoDescription = item.description;
		// All fields are set before prepareTrackInfo runs, and showingTrackInfo is set before
		// dialog 2 is shown, the same order the TrackInfo listener uses.
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
