/*
 * Runnable that removes dialog 3 and shows a long toast, using the Audio460775 instance as its
 * context, saying track info is unavailable.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460775$19 implements Runnable {
    final Audio460775 audio;

    Audio460775$19(Audio460775 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
