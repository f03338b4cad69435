/*
 * Runnable that reports a failed track-info lookup on an Audio460798 screen with a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460798_TrackInfoFailureRunnable
	implements
		Runnable {
	Audio460798_TrackInfoFailureRunnable(Audio460798 a) {
		audio = a;
	}

	@Override
	public final void run() {
		// Local copy of the final field, used only to shorten the calls below.
		Audio460798 audio = this.audio;
		// Closes dialog 3 and shows only a toast. No track info dialog follows.
		audio.removeDialog(3);
		Toast
			.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

	final Audio460798 audio;
}
