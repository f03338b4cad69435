/*
 * Runnable for Audio460634 that removes dialog 3 and then shows a long Toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460634_TrackInfoErrorTask implements Runnable {
    final Audio460634 activity;

    Audio460634_TrackInfoErrorTask(Audio460634 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
