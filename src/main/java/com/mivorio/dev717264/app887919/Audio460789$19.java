package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audio460789$19 implements Runnable {
	final Audio460789 outer;

	Audio460789$19(Audio460789 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
