/*
 * Runnable that removes dialog 3 from the owning Audio460625 and then shows a long Toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460625_TrackInfoErrorTask
	implements Runnable
{

	final Audio460625 owner;

	@Override
	public final void run()
	{
		// Dialog 3 is removed first.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio460625_TrackInfoErrorTask(Audio460625 audio)
	{
		owner = audio;
	}
}
