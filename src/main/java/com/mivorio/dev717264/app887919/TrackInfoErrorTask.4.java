package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio460658 outer;

	TrackInfoErrorTask(Audio460658 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Unlike the success paths, this does not call onProgressFinished.
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
