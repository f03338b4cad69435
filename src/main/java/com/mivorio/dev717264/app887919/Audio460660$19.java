/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460660$19 implements Runnable {

	private final Audio460660 activity;

	Audio460660$19(Audio460660 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
