/*
 * Runnable that removes dialog 3 on this$0 and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460807$19
	implements Runnable
{
	Audio460807$19(Audio460807 audio460807)
	{
		this$0 = audio460807;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio460807 this$0;
}
