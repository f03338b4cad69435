/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the outer
 * Audio460772 as the Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460772$19 implements Runnable {
	final Audio460772 outer;

	Audio460772$19(Audio460772 arg0) {
		super();
		this.outer = arg0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
