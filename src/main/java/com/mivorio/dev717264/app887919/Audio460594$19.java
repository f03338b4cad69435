/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460594$19 implements Runnable {
	Audio460594$19(final Audio460594 audio) {
		this.audio = audio;
	}

	final Audio460594 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
