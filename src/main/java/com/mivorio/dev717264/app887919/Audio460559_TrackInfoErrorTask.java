/*
 * Error path for an Audio460559 track-info lookup: no fields are filled and dialog 2 is not
 * opened.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460559_TrackInfoErrorTask implements Runnable {
    final Audio460559 owner;
    
    /**
     * Holds only the activity, since nothing item-specific is shown.
     */
    Audio460559_TrackInfoErrorTask(final Audio460559 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
