/*
 * Runnable that Audio460663 hands out for failed track info lookups. It changes no track-info
 * fields and never opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460663_TrackInfoErrorTask implements Runnable {

	final Audio460663 owner;
	
	Audio460663_TrackInfoErrorTask(Audio460663 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
