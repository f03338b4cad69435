/*
 * Error Runnable for the Audio460648 screen, holding only the activity.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio460648_TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio460648 audio;

    Audio460648_TrackInfoErrorTask(Audio460648 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The activity serves as the Context, and LENGTH_LONG keeps the message up longer than
        // LENGTH_SHORT would.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
