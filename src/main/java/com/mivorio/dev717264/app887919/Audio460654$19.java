/*
 * Runnable that removes dialog 3 of an Audio460654 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460654$19 implements Runnable {
	final Audio460654 activity;

	Audio460654$19(Audio460654 audio460654) {
		activity = audio460654;
	}

	@Override
    public final void run () {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
