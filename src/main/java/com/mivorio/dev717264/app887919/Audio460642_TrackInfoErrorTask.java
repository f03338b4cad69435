/*
 * Handles a failed lookup with a long toast. It leaves every track-info field and showingTrackInfo
 * unchanged.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460642_TrackInfoErrorTask
    implements Runnable
{

    final Audio460642 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460642_TrackInfoErrorTask(Audio460642 audio)
    {
        // The activity is the only state and also serves as the toast's Context.
        activity = audio;
    }
}
