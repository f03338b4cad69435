/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460668$19 implements Runnable {
    final Audio460668 audio;

    Audio460668$19(Audio460668 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
