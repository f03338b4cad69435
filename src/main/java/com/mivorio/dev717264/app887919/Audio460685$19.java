/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460685$19 implements Runnable {
    final Audio460685 activity;

    Audio460685$19(Audio460685 audio460685) {
        this.activity = audio460685;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
