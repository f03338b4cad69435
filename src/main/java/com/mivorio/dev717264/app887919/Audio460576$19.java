/*
 * Closes dialog 3 and shows a long toast saying the track info couldn't be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460576$19 implements Runnable {
	final Audio460576 owner;

	Audio460576$19(Audio460576 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// couldn't get metadata; show toast
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
