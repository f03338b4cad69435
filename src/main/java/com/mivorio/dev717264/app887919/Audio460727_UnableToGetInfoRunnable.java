/*
 * Reports a failed track info lookup by removing dialog 3 and then showing a long toast; no track
 * info fields are set.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460727_UnableToGetInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio460727 outer;

    Audio460727_UnableToGetInfoRunnable(Audio460727 audio)
    {
        outer = audio;
    }
}
