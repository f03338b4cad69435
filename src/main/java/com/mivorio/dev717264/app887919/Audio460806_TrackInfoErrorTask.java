/*
 * Ends a track-info request that had no chosen item on the 460806 screen by closing the loading
 * dialog and showing a long error toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460806_TrackInfoErrorTask implements Runnable {
    final Audio460806 owner;

    Audio460806_TrackInfoErrorTask(Audio460806 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
