/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460769$19 implements Runnable {
	final Audio460769 activity;

	Audio460769$19(Audio460769 audio460769) {
		activity = audio460769;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
