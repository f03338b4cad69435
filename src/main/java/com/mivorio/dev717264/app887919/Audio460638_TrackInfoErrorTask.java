/*
 * Handles a failed lookup by removing dialog 3 and showing a long toast. It leaves the track-info
 * fields untouched and never opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460638_TrackInfoErrorTask implements Runnable {
	final Audio460638 outer;
	Audio460638_TrackInfoErrorTask(Audio460638 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The outer instance serves as the Context for the toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
