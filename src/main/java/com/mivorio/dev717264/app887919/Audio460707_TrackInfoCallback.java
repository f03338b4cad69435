/*
 * Handles the result of a track info lookup for one item. It clears the loader and copies artist,
 * album and year from the result when there is one. It takes title and description from the item,
 * refreshes the details and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460707_TrackInfoCallback implements TrackInfoListener {
		final AudioItem item;
		
		final Audio460707 activity;

		Audio460707_TrackInfoCallback(Audio460707 activity, AudioItem item) {
			super();
			this.activity = activity;
			 this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
			activity.removeDialog(3);
			activity.clearTrackInfoLoader();
			
			activity.trackInfoTitle = item.title;
			// A null result sets artist, album and year to empty strings instead of leaving them
			// null.
			if(trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = "";
			
			activity.trackInfoDescription = item.description;
			
			activity.updateTrackInfoDetails();

			activity.trackInfoShowing = true;
			activity.finishTrackInfoRequest();
			activity.showDialog(2);
		}
	}
