/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460765$19 implements Runnable {

    final com.mivorio.dev717264.app887919.Audio460765 this$0; /* synthetic field */

    Audio460765$19(com.mivorio.dev717264.app887919.Audio460765 audio460765) {
        this.this$0 = audio460765;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
