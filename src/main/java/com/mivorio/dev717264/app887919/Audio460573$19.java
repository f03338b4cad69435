/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460573$19 implements Runnable {
	final Audio460573 this$0;

	Audio460573$19(Audio460573 audio460573) {
		this$0 = audio460573;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
