/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast; no track-info
 * state changes.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460624_TrackInfoFailedRunnable implements Runnable {
	Audio460624_TrackInfoFailedRunnable(Audio460624 theParent) {
		parent = theParent;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio460624 parent;
}
