/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460628$19 implements Runnable {
    final Audio460628 activity;

    Audio460628$19(Audio460628 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
