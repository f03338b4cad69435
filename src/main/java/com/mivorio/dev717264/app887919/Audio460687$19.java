/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460687$19 implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio460687 owner;

	Audio460687$19(Audio460687 owner) {
		this.owner = owner;
	}
}
