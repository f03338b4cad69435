/*
 * On a failed lookup, removes dialog 3 and shows a long toast saying track info is unavailable. No
 * field changes.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460714_TrackInfoErrorRunnable implements Runnable
{
	final Audio460714 audio;
	
	Audio460714_TrackInfoErrorRunnable(final Audio460714 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
