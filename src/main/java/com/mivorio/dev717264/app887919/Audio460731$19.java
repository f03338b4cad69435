/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the Audio460731 it was built with.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460731$19 implements Runnable {
    final Audio460731 this$0;

    Audio460731$19(Audio460731 paramAudio460731) {
        this.this$0 = paramAudio460731;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
