/*
 * Runnable for a failed Audio460618 track-info lookup. It keeps every track-info field and the
 * showingTrackInfo flag as they were.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460618_TrackInfoErrorTask implements Runnable {

    final Audio460618 activity;

    Audio460618_TrackInfoErrorTask(Audio460618 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows the unable_to_get_track_info toast; dialog 2 is not shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
