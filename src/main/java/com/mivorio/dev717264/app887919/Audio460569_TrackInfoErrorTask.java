/*
 * Runs when a track info lookup fails, and leaves every track info field and showingTrackInfo as
 * they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460569_TrackInfoErrorTask implements Runnable {
	
	final Audio460569 audio;
	
	Audio460569_TrackInfoErrorTask(Audio460569 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 first, then reports the failure in a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
