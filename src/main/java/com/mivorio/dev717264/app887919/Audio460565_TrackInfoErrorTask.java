/*
 * Error path for an Audio460565 track-info lookup: no fields change and dialog 2 stays closed.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460565_TrackInfoErrorTask implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed before the error message is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460565_TrackInfoErrorTask(Audio460565 audio) {
        this.audio = audio;
    }

    /**
     * Declared after the methods that use it, which Java allows for fields; it is final, so the
     * constructor sets it once.
     */
    final Audio460565 audio;
}
