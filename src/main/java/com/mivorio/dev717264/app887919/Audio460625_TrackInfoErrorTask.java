package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460625_TrackInfoErrorTask
	implements Runnable
{

	final Audio460625 this$0;

	@Override
	public final void run()
	{
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio460625_TrackInfoErrorTask(Audio460625 audio)
	{
		this$0 = audio;
	}
}
