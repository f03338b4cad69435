/*
 * A Runnable run when a track-info lookup fails on Audio460716: it removes dialog 3, then shows
 * unable_to_get_track_info in a long toast, and leaves the track-info fields unchanged.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460716_TrackInfoErrorRunnable implements Runnable
{
    final Audio460716 outer;

    Audio460716_TrackInfoErrorRunnable(Audio460716 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
