/*
 * Runnable for the failure path of a track info lookup on Audio460678. It removes dialog 3 and
 * reports the error with a long toast. It leaves the activity's track info fields untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audio460678_TrackInfoErrorTask implements Runnable {
    final Audio460678 activity;

    Audio460678_TrackInfoErrorTask(Audio460678 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
