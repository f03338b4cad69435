/*
 * Runnable handed out by Audio460666 for failed lookups. It closes dialog 3, shows a long toast
 * and writes none of the track-info fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460666_TrackInfoErrorTask implements Runnable
{
    final Audio460666 activity;

    Audio460666_TrackInfoErrorTask(Audio460666 parentObject)
    {
    	activity = parentObject;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
