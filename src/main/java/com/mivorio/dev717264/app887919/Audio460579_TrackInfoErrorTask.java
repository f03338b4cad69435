/*
 * Handles a failed track info fetch and leaves the screen's track info fields and showingTrackInfo
 * untouched, with the screen as the toast's Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460579_TrackInfoErrorTask implements Runnable
{
	final Audio460579 activity;
	
	Audio460579_TrackInfoErrorTask(Audio460579 audioplayer)
	{
		activity = audioplayer;
	}
	@Override
	public final void run()
	{
		// Dismisses dialog 3, then shows a long toast saying track info could not be fetched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
