/*
 * Failure path of the track-info lookup for Audio460753. It removes dialog 3 and shows a long
 * toast, and touches no field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460753_TrackInfoErrorRunnable implements Runnable {
    final Audio460753 activity;

    Audio460753_TrackInfoErrorRunnable(Audio460753 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
