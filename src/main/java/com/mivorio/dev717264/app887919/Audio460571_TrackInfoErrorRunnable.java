/*
 * Runs when a track info lookup fails, and changes no track info field or showingTrackInfo.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460571_TrackInfoErrorRunnable implements Runnable {
	final Audio460571 audio;
	
	Audio460571_TrackInfoErrorRunnable(Audio460571 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay up behind the failure toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
