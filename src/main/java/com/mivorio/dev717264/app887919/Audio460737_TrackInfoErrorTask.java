/*
 * Failure runnable bound to one Audio460737, created by createTrackInfoErrorTask. Running it
 * closes dialog 3 and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

class Audio460737_TrackInfoErrorTask
        implements Runnable
{
    final Audio460737 activity;

    @Override
    public void run () {
        // Only dismisses dialog 3 and shows a toast. No info fields or showingTrackInfo change.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460737_TrackInfoErrorTask (Audio460737 audio)
    {
        activity = audio;
    }
}
