/*
 * Closes dialog 3 on the given screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio460584 audio;

	TrackInfoErrorRunnable(final Audio460584 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
