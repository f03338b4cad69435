/*
 * Error Runnable for the Audio460653 screen; it closes dialog 3 and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460653_TrackInfoErrorRunnable
    implements Runnable
{

    Audio460653_TrackInfoErrorRunnable(Audio460653 audio460653)
    {
        audio = audio460653;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio460653 audio;
}
