package com.mivorio.dev717264.app887919;

import android.widget.Toast;

	final class Audio460766_TrackInfoErrorTask
		implements Runnable
	{

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// This closes dialog 3 and shows a toast. The 1 is Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}

		final Audio460766 this$0;

	Audio460766_TrackInfoErrorTask(Audio460766 audio460766)
	{
		this$0 = audio460766;
	}
	}
