/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460811$19 implements Runnable {

	final Audio460811 this$0;
	
	Audio460811$19(Audio460811 this$0) {
		
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
