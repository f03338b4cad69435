/*
 * A Runnable for a failed track-info lookup on Audio460715: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, changing no other activity state.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460715_TrackInfoErrorRunnable implements Runnable {
    final Audio460715 audio;

    Audio460715_TrackInfoErrorRunnable(final Audio460715 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
