/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast; no track-info
 * field changes.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460561_TrackInfoErrorRunnable implements Runnable {
    final Audio460561 owner;

    Audio460561_TrackInfoErrorRunnable(Audio460561 audio460561) {
        owner = audio460561;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
