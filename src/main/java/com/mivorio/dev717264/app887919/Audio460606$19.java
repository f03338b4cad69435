/*
 * Dismisses the wait dialog and shows a long toast saying that track info could not be obtained.
 * It changes no track-info fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460606$19 implements Runnable {

    final Audio460606 audioActivity;

    Audio460606$19(Audio460606 audioactivity) {
        audioActivity = audioactivity;
    }

    @Override
    public final void run() {
        // dialog 3: please wait
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
