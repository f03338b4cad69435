/*
 * Handles a finished track-info lookup for one AudioItem by copying the item's title and
 * description, plus any returned artist, album and year, into Audio460703's trackInfo fields and
 * then showing dialog 2. The steps run in a fixed order: remove dialog 3, resetTrackInfo, assign
 * the fields, updateTrackInfoViews, set showingTrackInfo, prepareTrackInfoDialog, then
 * showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460703_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460703 outer;

	final AudioItem item;

	Audio460703_TrackInfoListener(final Audio460703 audio, final AudioItem audioitem) {
		this.outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null track leaves artist, album and year empty, not null. The title and description
		// always come from the item.
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// trackInfoShoutcast is blanked on every call, with or without metadata, so it never keeps
		// an earlier value.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Runs after the views are updated, unlike the Runnable that shows item-only info.
		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
