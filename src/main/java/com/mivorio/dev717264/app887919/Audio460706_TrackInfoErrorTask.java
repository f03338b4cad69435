/*
 * A Runnable for a failed lookup that removes dialog 3 and reports unable_to_get_track_info in a
 * long toast, changing no track-info field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460706_TrackInfoErrorTask implements Runnable {
	final Audio460706 audio;

	Audio460706_TrackInfoErrorTask(final Audio460706 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
