/*
 * Fills the activity's track-info fields for one AudioItem from a TrackMetadata result and then
 * opens dialog 2. Title and description come from the item, while artist, album and year come from
 * the result when it is present. Dialog 3 is removed and resetTrackInfo called before any field is
 * written.
 */
package com.mivorio.dev717264.app887919;

final class Audio460638_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638_TrackInfoListener(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		outer.removeDialog(3);
		this.outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info clears artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The comment field is blanked on both branches.
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		this.outer.updateTrackInfoViews();
		// Marked loaded before dialog 2 is shown.
		this.outer.showingTrackInfo = true;
		// prepareTrackInfoDialog runs only after the fields are filled and the views updated,
		// which is the reverse of the defaults task.
		this.outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
