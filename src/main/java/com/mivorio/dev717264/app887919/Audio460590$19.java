/*
 * Runnable that dismisses dialog 3 and reports that track info is unavailable.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460590$19
	implements Runnable
{
	final Audio460590 this$0;

	Audio460590$19(Audio460590 audio460590)
	{
		this$0 = audio460590;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
