package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Shows an error message when track info could not be retrieved.
 */
final class Audio460744$19 implements Runnable {
	final Audio460744 owner;

	Audio460744$19(final Audio460744 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
