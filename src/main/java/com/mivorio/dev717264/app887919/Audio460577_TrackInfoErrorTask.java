/*
 * Reports a failed track info fetch by dropping dialog 3 and showing a long toast, with the owning
 * screen as the toast's Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460577_TrackInfoErrorTask implements Runnable {
    final Audio460577 owner;

    Audio460577_TrackInfoErrorTask(Audio460577 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the dialog is dropped. No track info fields change, and showingTrackInfo keeps its value.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
