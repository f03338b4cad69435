/*
 * Runnable for a failed Audio460697 lookup: dialog 3 is removed first, then the
 * unable_to_get_track_info string is shown as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460697_TrackInfoErrorTask implements Runnable {
    final Audio460697 owner;

    Audio460697_TrackInfoErrorTask(Audio460697 audio)
    {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
