/*
 * Runnable that Audio460790 returns from createTrackInfoErrorTask. It reports the failure to the
 * user with a long toast and changes no info field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460790_TrackInfoErrorRunnable implements Runnable {
	final Audio460790 activity;
	
	Audio460790_TrackInfoErrorRunnable(Audio460790 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 first so it does not stay up behind the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
