/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460774$19 implements Runnable {
	final Audio460774 audio;

	Audio460774$19(Audio460774 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
