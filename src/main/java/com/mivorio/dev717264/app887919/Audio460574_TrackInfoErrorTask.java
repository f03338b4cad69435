/*
 * Failure path of a track info lookup, which changes no track info field or showingTrackInfo.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460574_TrackInfoErrorTask implements Runnable
{

    final Audio460574 owner;

     Audio460574_TrackInfoErrorTask(Audio460574 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
