/*
 * Failure path of a track-info lookup. It closes dialog 3 and shows a long toast with
 * unable_to_get_track_info, and it changes no trackInfo field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460720_TrackInfoErrorTask implements Runnable {
    final Audio460720 audio;

    Audio460720_TrackInfoErrorTask(Audio460720 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
