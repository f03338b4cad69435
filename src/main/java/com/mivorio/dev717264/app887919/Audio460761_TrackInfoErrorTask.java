/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast instead of dialog 2.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460761_TrackInfoErrorTask implements Runnable {
    final Audio460761 activity;

    Audio460761_TrackInfoErrorTask(Audio460761 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
