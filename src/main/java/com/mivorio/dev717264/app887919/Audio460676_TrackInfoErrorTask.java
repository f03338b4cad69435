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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
