package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class Audio460710_TrackInfoErrorTask implements Runnable {

    final Audio460710 activity;

    Audio460710_TrackInfoErrorTask(Audio460710 activity) {

        this.activity = activity;

    }

    @Override
    public final void run() {

        // Dismisses dialog 3 before reporting the failure in a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
