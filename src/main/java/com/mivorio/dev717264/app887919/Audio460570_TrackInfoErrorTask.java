/*
 * Failure path of a track info lookup. Unlike the listener and the defaults task, it leaves
 * trackInfoTask and trackInfoItem set.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio460570_TrackInfoErrorTask implements Runnable {

    final Audio460570 audio;

    Audio460570_TrackInfoErrorTask(Audio460570 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
