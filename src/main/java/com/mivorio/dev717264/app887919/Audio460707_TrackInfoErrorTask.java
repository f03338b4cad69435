/*
 * Handles a failed track info lookup: it drops dialog 3 and tells the user with a long toast. No
 * track info field is changed.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460707_TrackInfoErrorTask implements Runnable {
		final Audio460707 activity;
		Audio460707_TrackInfoErrorTask(Audio460707 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is the progress dialog.
			activity.removeDialog(3);
			
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
