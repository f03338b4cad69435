/*
 * Posted to the main thread when the loading dialog is prepared with no chosen item. Instead of
 * the info dialog, the user gets a long error toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460801_TrackInfoErrorTask implements Runnable {
	final Audio460801 audio;

	Audio460801_TrackInfoErrorTask(final Audio460801 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The loading dialog is closed before the toast so it does not stay open after a failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
