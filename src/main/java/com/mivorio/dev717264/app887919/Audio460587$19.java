/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460587$19 implements Runnable
{
	final Audio460587 outer;

	Audio460587$19(Audio460587 paramAudio460587)
	{
		this.outer = paramAudio460587;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
