/*
 * Failure path of a track info lookup: after dialog 3 is removed, a long unable_to_get_track_info
 * toast is shown and the track info fields stay untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

	final class Audio460766_TrackInfoErrorTask
		implements Runnable
	{

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// This closes dialog 3 and shows a toast.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio460766 owner;

	Audio460766_TrackInfoErrorTask(Audio460766 audio)
	{
		owner = audio;
	}
	}
