/*
 * Runnable for a failed lookup on Audio460610: it removes dialog 3 and shows a long toast,
 * changing no track-info fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460610_TrackInfoErrorTask implements Runnable {
    final Audio460610 outer;

    Audio460610_TrackInfoErrorTask(Audio460610 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
