/*
 * Failure path of a track info lookup: removing dialog 3 is its only change to the activity, and
 * no track info field is touched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460568_TrackInfoErrorTask implements Runnable {
    final Audio460568 audio;

    Audio460568_TrackInfoErrorTask(final Audio460568 audio) {
        super();
        this.audio = audio;

    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
