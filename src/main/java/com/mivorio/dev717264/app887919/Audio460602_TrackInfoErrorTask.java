/*
 * Runnable for a failed track-info lookup on Audio460602: it closes dialog 3 and shows a long
 * toast, leaving every track-info field and the showingTrackInfo flag as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460602_TrackInfoErrorTask
		implements Runnable {
	final Audio460602 audio;

	Audio460602_TrackInfoErrorTask(Audio460602 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Toast needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
