/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio460682 instance as context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460682$19 implements Runnable {
	final Audio460682 audio;

	Audio460682$19(Audio460682 audio) {
		this.audio = audio;
	}
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
