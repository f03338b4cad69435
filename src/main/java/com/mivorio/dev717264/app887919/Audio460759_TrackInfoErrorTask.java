/*
 * Failure runnable bound to one Audio460759, with no item held.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460759_TrackInfoErrorTask implements Runnable {

	final Audio460759 outer;

	Audio460759_TrackInfoErrorTask(final Audio460759 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast. No track state is changed.
		outer.removeDialog(3);
		Toast.makeText(
					outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
					.show();
	}
}
