/*
 * Run when track info cannot be fetched. Unlike the listener, it never fills any fields or opens
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio460556_TrackInfoErrorTask
    implements Runnable
{

    final Audio460556 owner;

    Audio460556_TrackInfoErrorTask(Audio460556 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner activity serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
