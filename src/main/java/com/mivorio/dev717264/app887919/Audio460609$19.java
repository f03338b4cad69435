/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

	final class Audio460609$19 implements Runnable {
		final Audio460609 activity;
	
		Audio460609$19(Audio460609 activity) {
			this.activity = activity;
		}
	
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
