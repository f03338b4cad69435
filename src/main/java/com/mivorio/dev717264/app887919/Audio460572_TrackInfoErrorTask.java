/*
 * removeDialog discards dialog 3, so a later showDialog(3) builds it anew. The long toast uses the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Show error message when TrackInfo lookup fails.
 */
final class Audio460572_TrackInfoErrorTask implements Runnable {
    final Audio460572 activity;

    Audio460572_TrackInfoErrorTask(final Audio460572 audio460572) {
        activity = audio460572;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
