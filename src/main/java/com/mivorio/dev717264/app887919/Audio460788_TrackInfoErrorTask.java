/*
 * Runnable that Audio460788 returns from createTrackInfoErrorTask. It holds only the activity,
 * since reporting the failure needs no item.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast; the info fields and showingTrackInfo are not changed.
 */
final class Audio460788_TrackInfoErrorTask implements Runnable {

	private final Audio460788 outer;

	Audio460788_TrackInfoErrorTask(Audio460788 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
