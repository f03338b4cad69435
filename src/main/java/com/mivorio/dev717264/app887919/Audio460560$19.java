/*
 * Removes dialog 3 and shows a toast saying track info is unavailable. The duration argument 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460560$19 implements Runnable {
	final Audio460560 activity;

	Audio460560$19(Audio460560 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
