/*
 * Runnable for a failed track-info request. It removes dialog 3 and shows a long toast, leaving
 * the info fields and showingTrackInfo untouched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/* anonymous class */
final class Audio460780_TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio460780 owner;

    Audio460780_TrackInfoErrorTask(Audio460780 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
