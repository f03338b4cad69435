/*
 * Runnable that removes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460675$19 implements Runnable {
	final Audio460675 activity;
	
	Audio460675$19(Audio460675 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3); // progress dialog while fetching track info
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
