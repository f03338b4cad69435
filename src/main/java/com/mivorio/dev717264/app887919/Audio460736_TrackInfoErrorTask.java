/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast when a track-info lookup fails;
 * nothing else changes.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460736_TrackInfoErrorTask implements Runnable {

	final Audio460736 audio;
	
	
	Audio460736_TrackInfoErrorTask(Audio460736 owner)
	{
		audio = owner;
			
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	
}
