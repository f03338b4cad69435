/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

	final class Audio460728$19 implements Runnable {
		final Audio460728 outer;

		Audio460728$19(Audio460728 activity) {
			this.outer = activity;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
