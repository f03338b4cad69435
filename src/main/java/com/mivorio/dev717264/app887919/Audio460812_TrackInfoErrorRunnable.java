/*
 * Ends a track-info request with no chosen item on Audio460812. The loading dialog is removed, and
 * a long "unable to get track info" toast replaces the info dialog.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460812_TrackInfoErrorRunnable implements Runnable {
    final Audio460812 outer;

    Audio460812_TrackInfoErrorRunnable(Audio460812 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
