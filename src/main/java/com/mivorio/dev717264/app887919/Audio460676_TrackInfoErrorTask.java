/*
 * Failure path for Audio460676's track-info lookup: removes dialog 3, then shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460676_TrackInfoErrorTask implements Runnable {

	final Audio460676 activity;

	Audio460676_TrackInfoErrorTask(Audio460676 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
