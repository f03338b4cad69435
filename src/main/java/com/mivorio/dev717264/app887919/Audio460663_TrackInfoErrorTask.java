package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460663_TrackInfoErrorTask implements Runnable {

	final Audio460663 this$0;
	
	Audio460663_TrackInfoErrorTask(Audio460663 audio460663) {
		this$0 = audio460663;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
