/*
 * Removes the activity's dialog with id 3, then shows a toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460575$19 implements Runnable {

    final Audio460575 activity;

    Audio460575$19(Audio460575 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
