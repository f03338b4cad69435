package com.mivorio.dev717264.app887919;

import android.widget.Toast;

// If no track info is returned, tell the user about it.
final class Audio460808$19 implements java.lang.Runnable {
    final Audio460808 audio;
    Audio460808$19(Audio460808 audio) {
        this.audio = audio;
    }

    /**
     * This removes dialog 3 but shows no track info dialog, only a long toast.
     */
    public final void run() {
        audio.removeDialog(
                3);
        Toast toast = Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
