package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast; the info fields and showingInfo are not changed.
 */
final class TrackInfoErrorTask implements Runnable {

	private final Audio460788 outer;

	TrackInfoErrorTask(Audio460788 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
