/*
 * Shows the track info dialog for an item without any looked-up data. It ends the pending request,
 * fills title and description from the item and blanks every other field.
 */
package com.mivorio.dev717264.app887919;

final class Audio460707_ShowTrackInfoTask implements Runnable {
		final AudioItem item;
		
		final Audio460707 activity;

		Audio460707_ShowTrackInfoTask(Audio460707 activity, AudioItem item) {
			super();
			this.activity = activity;
			 this.item = item;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
			activity.removeDialog(3);
			activity.clearTrackInfoLoader();
			activity.finishTrackInfoRequest();
			
			// Unlike Audio460707_TrackInfoCallback, this task calls finishTrackInfoRequest before
			// the fields are set, not after.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			
			activity.updateTrackInfoDetails();

			activity.trackInfoShowing = true;
			activity.showDialog(2);
		}
	}
