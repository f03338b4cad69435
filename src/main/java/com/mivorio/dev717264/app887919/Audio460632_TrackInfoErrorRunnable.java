/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast; the owner's fields
 * stay untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460632_TrackInfoErrorRunnable implements Runnable {
	private final Audio460632 owner;
	
	Audio460632_TrackInfoErrorRunnable(Audio460632 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
