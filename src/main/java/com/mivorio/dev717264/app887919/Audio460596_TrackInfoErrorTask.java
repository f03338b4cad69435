/*
 * Runnable holding only its Audio460596. Its run removes dialog 3 first and then shows the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460596_TrackInfoErrorTask implements Runnable {
	final Audio460596 audio;

	Audio460596_TrackInfoErrorTask(Audio460596 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Shows no track info dialog, only a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
