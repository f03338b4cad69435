package com.mivorio.dev717264.app887919;

import android.widget.Toast;

	final class Audio460766_TrackInfoErrorTask
		implements Runnable
	{

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// This closes dialog 3 and shows a toast. The 1 is Toast.LENGTH_LONG.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}

		final Audio460766 owner;

	Audio460766_TrackInfoErrorTask(Audio460766 audio)
	{
		owner = audio;
	}
	}
