/*
 * Runnable that closes dialog 3 on Audio460750 and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460750$19 implements Runnable {
    Audio460750$19(Audio460750 os) {
        outer = os;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio460750 outer;
}
