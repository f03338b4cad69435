/*
 * Dismisses the owner's dialog 3 and shows a long toast that track info could not be fetched.
 * Toast and dialog calls need the main thread.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Audio460805 owner;

    TrackInfoFailureTask(Audio460805 audio460805)
    {
        owner = audio460805;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
