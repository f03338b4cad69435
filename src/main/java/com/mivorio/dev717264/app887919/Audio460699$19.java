/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460699$19 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460699 owner;

    Audio460699$19(com.mivorio.dev717264.app887919.Audio460699 audio460699) {
        this.owner = audio460699;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
