/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast; no dialog fields
 * change.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460667_TrackInfoErrorRunnable implements Runnable {
    final Audio460667 activity;

    Audio460667_TrackInfoErrorRunnable(final Audio460667 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
