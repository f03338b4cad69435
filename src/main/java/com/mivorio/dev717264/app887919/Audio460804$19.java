/*
 * Runnable that removes dialog 3 from the outer Audio460804 and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460804$19 implements Runnable {
    final /* synthetic */ com.mivorio.dev717264.app887919.Audio460804 this$0;


    Audio460804$19(final com.mivorio.dev717264.app887919.Audio460804 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
