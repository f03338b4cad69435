/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460656$19
	implements Runnable
{

	final Audio460656 outer;

	Audio460656$19(Audio460656 audioactivity)
	{
		outer = audioactivity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
