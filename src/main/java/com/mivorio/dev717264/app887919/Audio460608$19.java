/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460608$19 implements Runnable
{
	final Audio460608 this$0;

	Audio460608$19(Audio460608 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
