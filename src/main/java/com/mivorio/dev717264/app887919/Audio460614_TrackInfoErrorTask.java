/*
 * Runnable for a failed track-info lookup on Audio460614. It never opens dialog 2 and leaves the
 * track-info fields unchanged.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460614_TrackInfoErrorTask implements Runnable {
	final Audio460614 audio;

	Audio460614_TrackInfoErrorTask(Audio460614 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
    	// Closes dialog 3 and shows a long toast saying track info failed.
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
