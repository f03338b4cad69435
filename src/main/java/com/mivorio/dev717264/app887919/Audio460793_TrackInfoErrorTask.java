/*
 * Runnable that closes dialog 3 on the Audio460793 screen and shows a long toast saying that track
 * info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460793_TrackInfoErrorTask
	implements Runnable
{

	final Audio460793 owner;

	Audio460793_TrackInfoErrorTask(Audio460793 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
