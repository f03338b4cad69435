/*
 * Listener that copies one item's title and description plus any looked-up track info into the
 * activity, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460728$17 implements TrackInfoListener {
		final Audio460728 outer;
		final AudioItem item;

		Audio460728$17(Audio460728 activity, AudioItem i) {
			this.outer = activity;
			this.item = i;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.endFullImageDisplay();
			outer.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with empty artist, album and year instead.
			if(trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// The Shoutcast field is always cleared on this path.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.loadFullTrackImage();
			outer.showingTrackInfo = true;
			outer.initFullImageDisplay();
			outer.showDialog(2);
		}
	}
