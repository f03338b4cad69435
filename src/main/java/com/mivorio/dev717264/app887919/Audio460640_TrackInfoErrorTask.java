/*
 * Handles a failed track-info lookup and changes none of the activity's track-info fields or
 * flags.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460640_TrackInfoErrorTask implements Runnable {

	Audio460640_TrackInfoErrorTask(Audio460640 audio) {
		outer = audio;
	}
	
	// Track info could not be retrieved
	@Override
	public final void run() {
		// Dialog 3 is removed and only a toast is shown. Dialog 2 does not open.
		outer.removeDialog(3);
		// The toast uses outer as its Context and the long duration.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * This field is the only state and is set once in the constructor.
	 */
	final Audio460640  outer;
	
} /* class Audio460640.19 */
