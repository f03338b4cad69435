/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * Audio460785 instance.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460785$19 implements Runnable {

    final Audio460785 this$0;

    Audio460785$19(final Audio460785 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
