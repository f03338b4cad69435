package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460715_TrackInfoErrorRunnable implements Runnable {
    final Audio460715 audio;

    Audio460715_TrackInfoErrorRunnable(final Audio460715 bookPlayer) {
        this.audio = bookPlayer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
