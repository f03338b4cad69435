/*
 * Runnable that reports a failed track-info lookup on an Audio460795 screen after closing dialog
 * 3.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460795_TrackInfoErrorTask implements Runnable {
	final Audio460795 audio;
	
	Audio460795_TrackInfoErrorTask(Audio460795 audio) {
		this.audio = audio;
	}
	
	/**
	 * Drops dialog 3 and shows a long toast in place of track info.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
