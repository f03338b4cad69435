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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio460695_TrackInfoErrorTask(Audio460695 audio)
    {
        super();
        outer = audio;
    }

    final Audio460695 outer;
}
