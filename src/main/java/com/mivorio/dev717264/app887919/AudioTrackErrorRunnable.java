/*
 * Removes dialog 3 from the given Audio460756 and shows a long toast saying track information
 * could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
    final Audio460756 audio;

    AudioTrackErrorRunnable(final Audio460756 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
