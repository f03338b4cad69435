/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460742$19 implements Runnable {
	final Audio460742 owner;


	Audio460742$19(Audio460742 audioact)
	{
		owner = audioact;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Passes owner as the Context; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
