/*
 * Runnable that Audio460784 creates for a failed track-info request. It touches no info field and
 * leaves showingTrackInfo as it was.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460784_TrackInfoErrorTask implements Runnable {
    final Audio460784 audio;
    Audio460784_TrackInfoErrorTask(Audio460784 audio) {
        this.audio = audio;
    }
    /**
     * Dismisses dialog 3 and tells the user the track info could not be loaded.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
