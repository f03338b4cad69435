/*
 * A Runnable for a failed track-info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track-info fields and dialog 2 untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460704_TrackInfoErrorTask
		implements Runnable
{
	final Audio460704 audio;

	Audio460704_TrackInfoErrorTask(Audio460704 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
