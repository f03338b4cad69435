package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure.
 */
final class Audio460629_TrackInfoErrorTask implements Runnable {
	final Audio460629 activity;

	Audio460629_TrackInfoErrorTask(Audio460629 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
