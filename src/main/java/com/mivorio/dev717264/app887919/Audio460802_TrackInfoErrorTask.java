/*
 * Ends a track-info request that had no chosen item on the 460802 screen: it closes the loading
 * dialog and shows a long error toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460802_TrackInfoErrorTask implements Runnable {

    final Audio460802 audio;

    Audio460802_TrackInfoErrorTask(Audio460802 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
