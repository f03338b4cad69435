/*
 * removeDialog discards dialog 3, so showing it again builds it anew. The long toast then shows
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/** Runnable to show track info error alert */
final class Audio460649_ShowTrackInfoErrorRunnable implements Runnable {

    final Audio460649 activity;

    Audio460649_ShowTrackInfoErrorRunnable(final Audio460649 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
