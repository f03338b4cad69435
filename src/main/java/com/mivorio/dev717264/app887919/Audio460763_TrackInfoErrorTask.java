/*
 * Runnable for a failed track info lookup that closes dialog 3 and reports the failure with a long
 * toast; it shows no dialog 2 and touches no track info field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460763_TrackInfoErrorTask implements java.lang.Runnable {
    private final com.mivorio.dev717264.app887919.Audio460763 audio;

    Audio460763_TrackInfoErrorTask(final com.mivorio.dev717264.app887919.Audio460763 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows an error toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
