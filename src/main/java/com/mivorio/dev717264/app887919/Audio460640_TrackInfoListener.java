/*
 * Builds the activity's track-info fields for one AudioItem from a TrackMetadata result and shows
 * dialog 2. Title and url come from the item, artist, album and year come from the result when it
 * is present, and the comment is always empty. resetTrackInfo runs before any field is written.
 */
package com.mivorio.dev717264.app887919;

final class Audio460640_TrackInfoListener implements TrackInfoTask.Listener {

	Audio460640_TrackInfoListener(Audio460640 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed first. The fields are filled before dialog 2 is shown, and cleared when
	 * trackInfo is null so values from an earlier track never appear.
	 */
	@Override
	public void onTrackInfo(TrackMetadata trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// These two lines run on both branches, so the comment is empty and the url matches the
		// item whether or not a result arrived.
		outer.trackInfoComment = "";
		outer.trackInfoUrl = item.uri;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		// The dialog is prepared after the views are updated and the flag is set, just before
		// showDialog.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio460640  outer;
	final AudioItem    item;

} /* class Audio460640.17 */
