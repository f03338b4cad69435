/*
 * Runnable for Audio460636 that removes dialog 3, then shows the unable_to_get_track_info string
 * as a long Toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460636_TrackInfoErrorTask implements Runnable {
	final Audio460636 activity;
	
	Audio460636_TrackInfoErrorTask(final Audio460636 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
