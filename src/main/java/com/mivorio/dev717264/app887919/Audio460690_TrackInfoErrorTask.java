/*
 * Runnable for a failed track info lookup on Audio460690. It removes dialog 3 and shows a long
 * toast, and no track info field is written.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460690_TrackInfoErrorTask implements Runnable {

	Audio460690_TrackInfoErrorTask(final Audio460690 instance) {
		activity = instance;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio460690 activity;
}
