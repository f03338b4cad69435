/*
 * A Runnable that handles a failed track-info lookup on Audio460719 by removing dialog 3 and
 * showing the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460719_TrackInfoErrorTask implements Runnable {
	final Audio460719 activity;

	Audio460719_TrackInfoErrorTask(Audio460719 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// On failure, dialog 3 is dismissed and a toast is shown instead of dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
