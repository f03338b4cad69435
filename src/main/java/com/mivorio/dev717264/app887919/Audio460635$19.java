/*
 * Removes dialog 3 on the owning Audio460635 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460635$19 implements Runnable {
    final Audio460635 this$0;

    Audio460635$19(Audio460635 audio460635) {
        this.this$0 = audio460635;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
