/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * track information.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460645$19 implements Runnable {
	final com.mivorio.dev717264.app887919.Audio460645 this$0;

	Audio460645$19(com.mivorio.dev717264.app887919.Audio460645 audio) {
		super();
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
