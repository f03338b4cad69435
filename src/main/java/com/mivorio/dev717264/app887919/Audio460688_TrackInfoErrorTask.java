package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * A {@link Runnable} implementation which removes the progress indicator of an
 * {@link Audio460688} instance and shows an error message.
 */

final class Audio460688_TrackInfoErrorTask implements Runnable {
    final Audio460688 activity;

    Audio460688_TrackInfoErrorTask(final Audio460688 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // This is the same dialog 3 that the track info tasks remove before showing a result.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
