/*
 * Runnable used when the track-info lookup for Audio460616 fails; dialog 2 is never opened from
 * here.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460616_TrackInfoErrorTask implements Runnable {
	final Audio460616 outer;
	
	Audio460616_TrackInfoErrorTask(Audio460616 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast; no info fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
