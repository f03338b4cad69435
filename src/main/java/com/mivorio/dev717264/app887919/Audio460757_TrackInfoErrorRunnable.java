/*
 * Failure runnable bound to one Audio460757. Running it only touches the dialog and a toast, and
 * leaves every track-info field as it was.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be loaded.
 */
final class Audio460757_TrackInfoErrorRunnable implements Runnable {
    final Audio460757 activity;

    Audio460757_TrackInfoErrorRunnable(Audio460757 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
