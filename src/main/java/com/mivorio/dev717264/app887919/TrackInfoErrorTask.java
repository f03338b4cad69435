/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio460605 audio;
	
	TrackInfoErrorTask(Audio460605 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
