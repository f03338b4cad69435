/*
 * Failure path for a track-info lookup on Audio460673: closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460673_TrackInfoErrorTask implements Runnable {
    final Audio460673 audio;

    Audio460673_TrackInfoErrorTask(Audio460673 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast does not appear under it.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
