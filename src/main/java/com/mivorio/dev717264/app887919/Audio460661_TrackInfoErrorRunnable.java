/*
 * Runnable used when track info for Audio460661 cannot be fetched. It leaves the track-info fields
 * and showingTrackInfo untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460661_TrackInfoErrorRunnable implements Runnable {

	final Audio460661 audio;

	Audio460661_TrackInfoErrorRunnable(Audio460661 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Takes down dialog 3, like the success paths, and then shows the error toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
