/*
 * Runnable used when Audio460696 cannot obtain track info: it removes dialog 3 and then shows the
 * unable_to_get_track_info string for the long duration, with the activity as the toast's context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Displays a toast when the track info could not be retrieved.
 */
final class Audio460696_TrackInfoErrorTask implements Runnable {
    final Audio460696 audio;

    Audio460696_TrackInfoErrorTask(Audio460696 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after a failure.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
