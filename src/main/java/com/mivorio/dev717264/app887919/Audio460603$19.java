/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460603$19 implements Runnable {
    final Audio460603 audio;

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    Audio460603$19(Audio460603 audio1) {
        audio = audio1;
    }
}
