/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast; the info fields
 * stay as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460564_TrackInfoErrorTask implements Runnable
{
	final Audio460564 activity;
	
	Audio460564_TrackInfoErrorTask(Audio460564 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		Toast toast = Toast.makeText(
			this.activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG);

		toast.show();
	}
}
