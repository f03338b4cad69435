/*
 * Runnable returned by Audio460593.createTrackInfoErrorTask that holds only the activity. It
 * reports the failure through the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460593_TrackInfoErrorTask implements Runnable {

	private final Audio460593 owner;

	Audio460593_TrackInfoErrorTask(Audio460593 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first; no info dialog follows, only the toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
