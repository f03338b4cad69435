/*
 * On a failed lookup, removes dialog 3 and shows a long toast; no trackInfo field is changed.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460791_TrackInfoErrorRunnable implements Runnable {
	final Audio460791 audio;

	Audio460791_TrackInfoErrorRunnable(Audio460791 paramAudio460791) {
		audio = paramAudio460791;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
