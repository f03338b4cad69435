/*
 * Removes dialog 3 from the owning Audio460726 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460726$19 implements Runnable {
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio460726 this$0;
	
	Audio460726$19(Audio460726 ref)
	{
		this.this$0 = ref;
	}
}
