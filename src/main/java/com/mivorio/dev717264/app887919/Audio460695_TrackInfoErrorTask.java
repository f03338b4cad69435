/*
 * Runnable for a failed track-info lookup on Audio460695: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the activity as the context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460695_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is closed first so it does not stay on screen behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460695_TrackInfoErrorTask(Audio460695 audio)
    {
        super();
        outer = audio;
    }

    final Audio460695 outer;
}
