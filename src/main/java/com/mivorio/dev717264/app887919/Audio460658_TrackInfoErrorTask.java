/*
 * Runnable that closes Audio460658's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460658_TrackInfoErrorTask implements Runnable {
	final Audio460658 outer;

	Audio460658_TrackInfoErrorTask(Audio460658 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Unlike the success paths, this does not call resetTrackInfo.
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
