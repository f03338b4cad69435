/*
 * Runnable for a failed Audio460619 track-info lookup. It removes dialog 3 and shows a long toast,
 * leaving the info fields and trackInfoTask as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460619_TrackInfoErrorTask implements Runnable {
    final Audio460619 audio;

    Audio460619_TrackInfoErrorTask(Audio460619 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
