/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio460641 outer;

    ShowTrackInfoErrorRunnable(Audio460641 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // dismiss dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
