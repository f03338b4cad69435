/*
 * Runnable returned by Audio460592.createTrackInfoErrorTask that holds only the activity. Its run
 * reports the failure through the unable_to_get_track_info string instead of a track dialog.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460592_TrackInfoErrorRunnable implements Runnable {

        final Audio460592 owner;

        Audio460592_TrackInfoErrorRunnable(Audio460592 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows a toast without setting any track info fields.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
