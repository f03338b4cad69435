/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460722$19 implements Runnable {
	final Audio460722 owner;

	Audio460722$19(final Audio460722 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
