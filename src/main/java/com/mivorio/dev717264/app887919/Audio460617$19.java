/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460617$19 implements Runnable
{
	final Audio460617 activity;
	
	Audio460617$19(final Audio460617 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
