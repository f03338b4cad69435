/*
 * Closes the loading dialog and shows a long error toast on the 460810 screen when a track-info
 * request reaches the prepare step with no chosen item.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460810_TrackInfoErrorTask
    implements Runnable
{

    Audio460810_TrackInfoErrorTask(Audio460810 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio460810 owner;
}
