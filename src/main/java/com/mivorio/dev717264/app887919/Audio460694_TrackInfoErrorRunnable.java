/*
 * Runs when the track info lookup fails: it removes dialog 3 and shows a long toast saying the
 * track info could not be obtained. The activity's track info fields stay as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460694_TrackInfoErrorRunnable implements Runnable {

	// ##### CONSTRUCTOR #####
	
	Audio460694_TrackInfoErrorRunnable(Audio460694 activity) {
		this.activity = activity;
	}
	
	
	// ##### FIELDS #####
	
	final Audio460694 activity;
	
	
	// ##### METHODS #####
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
