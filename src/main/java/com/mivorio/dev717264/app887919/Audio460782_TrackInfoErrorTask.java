/*
 * Runnable run when a track-info request for Audio460782 fails. It shows a long toast and changes
 * no track-info field or flag.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460782_TrackInfoErrorTask implements Runnable {
    final Audio460782 outer;

    Audio460782_TrackInfoErrorTask(final Audio460782 activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog ( 3 );
        // Dialog 3 is removed first so that it does not stay on screen.
        Toast.makeText ( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
