/*
 * Runnable holding one Audio460598. Its run removes dialog 3 before showing the
 * unable_to_get_track_info string as a long toast, and it leaves the track fields untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be loaded.
 */
final class Audio460598_TrackInfoErrorTask implements Runnable {
    final Audio460598 activity;

    Audio460598_TrackInfoErrorTask(Audio460598 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
