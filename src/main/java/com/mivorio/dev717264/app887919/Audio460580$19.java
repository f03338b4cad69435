/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460580$19 implements Runnable {
    final /* synthetic */ Audio460580 owner;

    Audio460580$19(Audio460580 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
