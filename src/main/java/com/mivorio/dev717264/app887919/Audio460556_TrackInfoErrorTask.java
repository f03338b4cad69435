package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio460556_TrackInfoErrorTask
    implements Runnable
{

    final Audio460556 this$0;

    Audio460556_TrackInfoErrorTask(Audio460556 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
