package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * A Runnable implementation that will pop up a Toast notifying the user that no track info is available.
 */
final class Audio460600$19 implements Runnable {
	final Audio460600		audio;
	
	Audio460600$19(Audio460600 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
