/*
 * Runnable that tells the user track info could not be obtained on an Audio460800 screen.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460800_TrackInfoErrorTask implements Runnable 
{
    final Audio460800 audio;

    Audio460800_TrackInfoErrorTask(Audio460800 audio_) 
	{
        audio = audio_;
    }

    /**
     * Removes dialog 3 first, then reports the failure in a long toast.
     */
    @Override
    public final void run() 
	{
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
