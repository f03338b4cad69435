/*
 * Failure runnable for screen 460740. It closes dialog 3 and shows a long unable_to_get_track_info
 * toast, with no trackInfo change.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460740_TrackInfoErrorTask implements Runnable
{
	final Audio460740 audio;

	Audio460740_TrackInfoErrorTask(Audio460740 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// The dialog with id 3 is removed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
