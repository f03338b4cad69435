/*
 * Error path for an Audio460563 track-info lookup: it fills no fields and never opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460563_TrackInfoErrorTask implements Runnable {
	final Audio460563 audio;
	/**
	 * Holds only the activity, since no item data is shown.
	 */
	Audio460563_TrackInfoErrorTask(final Audio460563 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Removes dialog 3 first, then shows the message as a long toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
