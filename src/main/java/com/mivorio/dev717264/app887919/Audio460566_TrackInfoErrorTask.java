/*
 * Failure path of a track info lookup: besides the toast, its only effect is removing dialog 3,
 * and no track info field changes.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460566_TrackInfoErrorTask
    implements Runnable
{

    Audio460566_TrackInfoErrorTask(Audio460566 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio460566 owner;
}
