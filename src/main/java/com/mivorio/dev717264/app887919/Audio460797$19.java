/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460797$19 implements Runnable {
	final Audio460797 this$0;

	Audio460797$19(Audio460797 audio460797) {
		this$0 = audio460797;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
