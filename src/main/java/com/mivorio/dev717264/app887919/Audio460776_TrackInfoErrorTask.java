/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast without touching the track info fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460776_TrackInfoErrorTask implements Runnable {
    Audio460776_TrackInfoErrorTask(final Audio460776 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio460776 audio;
}
