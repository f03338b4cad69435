/*
 * Failure path of a track info lookup for this screen; it holds only the activity and changes none
 * of its track info fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460773_TrackInfoErrorTask implements Runnable {
	final Audio460773 activity;

	Audio460773_TrackInfoErrorTask(final Audio460773 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		// On failure, dialog 3 is removed and a long toast is shown in place of the info dialog.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
