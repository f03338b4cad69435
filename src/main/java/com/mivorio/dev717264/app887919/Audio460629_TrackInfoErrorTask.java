/*
 * Runnable bound to one Audio460629; the failure shows as a long Toast of the
 * unable_to_get_track_info string on that activity.
 */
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
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
