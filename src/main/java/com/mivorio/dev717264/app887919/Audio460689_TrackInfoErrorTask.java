/*
 * Runnable for a failed track info lookup on Audio460689. It changes none of the track info fields
 * and uses the activity both as the dialog owner and as the toast's context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460689_TrackInfoErrorTask implements Runnable {
    final Audio460689 outer;

    Audio460689_TrackInfoErrorTask(Audio460689 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped and a long toast is shown, and no info dialog appears.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
