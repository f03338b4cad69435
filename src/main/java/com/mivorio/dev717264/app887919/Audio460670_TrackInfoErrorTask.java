/*
 * Runnable for failed track info lookups on Audio460670. It closes dialog 3 and shows a long
 * toast, leaving the track-info fields and showingTrackInfo as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670

final class Audio460670_TrackInfoErrorTask
    implements Runnable
{

    final Audio460670 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460670_TrackInfoErrorTask(Audio460670 audio)
    {
        owner = audio;
    }
}
