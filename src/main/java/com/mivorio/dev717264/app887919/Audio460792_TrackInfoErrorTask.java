/*
 * Runnable that Audio460792 returns from createTrackInfoErrorTask. It needs no item and leaves the
 * info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info could not be obtained.
 */
final class Audio460792_TrackInfoErrorTask implements Runnable {
	final Audio460792 outer;

	Audio460792_TrackInfoErrorTask(Audio460792 audio) {
		outer = audio;
	}
	@Override
	public final void run() {
	    outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
