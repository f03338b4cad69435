/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460567$19
implements Runnable {
    final /* synthetic */ Audio460567 this$0;

    Audio460567$19(Audio460567 audio460567) {
        this.this$0 = audio460567;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
