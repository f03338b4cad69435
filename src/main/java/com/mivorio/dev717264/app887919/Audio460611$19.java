package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an unable-to-get-track-info message.
 */
final class Audio460611$19 implements Runnable {
    final Audio460611 this$0;

    Audio460611$19(Audio460611 audio460611) {
        this.this$0 = audio460611;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
