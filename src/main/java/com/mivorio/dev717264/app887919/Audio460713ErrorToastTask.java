/*
 * The stored activity is both the owner of the removed dialog and the Context through which the
 * toast resolves its string resource.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio460713ErrorToastTask
implements Runnable
{
    final Audio460713 activity;

    Audio460713ErrorToastTask(Audio460713 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
