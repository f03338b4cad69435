/*
 * Runnable for a failed track info lookup on Audio460683. It removes dialog 3 and shows a long
 * toast, and it leaves the track info fields and dialog 2 untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead.
 */
final class Audio460683_TrackInfoErrorTask
    implements Runnable
{

    final Audio460683 owner;

    Audio460683_TrackInfoErrorTask(Audio460683 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
