/*
 * Error Runnable for the Audio460651 screen; it holds only the activity.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio460651_TrackInfoErrorTask implements Runnable {
    final Audio460651 audio;

    Audio460651_TrackInfoErrorTask(Audio460651 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The activity is the Context, and the text is R.string.unable_to_get_track_info.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
