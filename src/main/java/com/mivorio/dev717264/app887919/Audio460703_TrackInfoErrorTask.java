/*
 * Runnable for a failed Audio460703 lookup: dialog 3 is removed before the
 * unable_to_get_track_info toast is shown, with the activity as its context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460703_TrackInfoErrorTask implements Runnable {
	final Audio460703 outer;

	Audio460703_TrackInfoErrorTask(final Audio460703 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// Uses the long duration.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
