package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460749_TrackInfoErrorTask implements Runnable {
    final Audio460749 audio;

    Audio460749_TrackInfoErrorTask(Audio460749 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
