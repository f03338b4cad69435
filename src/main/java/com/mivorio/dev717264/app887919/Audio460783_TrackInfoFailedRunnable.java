/*
 * When the track info lookup fails, removes dialog 3 and shows a long toast. The activity's info
 * fields are not touched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460783_TrackInfoFailedRunnable implements Runnable {

    final Audio460783 activity;

    Audio460783_TrackInfoFailedRunnable(Audio460783 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
