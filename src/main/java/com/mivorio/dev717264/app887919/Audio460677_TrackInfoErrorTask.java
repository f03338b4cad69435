/*
 * Handles a failed track-info lookup for Audio460677.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460677_TrackInfoErrorTask
    implements Runnable
{

    final Audio460677 audio;

    @Override
    public final void run()
    {
        // Runs first, so dialog 3 is gone before the toast with the unable_to_get_track_info text
        // appears.
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460677_TrackInfoErrorTask(Audio460677 audio1)
    {
        audio = audio1;
    }
}
