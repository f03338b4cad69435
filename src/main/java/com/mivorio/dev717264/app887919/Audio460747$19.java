package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded.
 */
final class Audio460747$19 implements Runnable {

    final Audio460747 owner;

    Audio460747$19(Audio460747 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and, unlike the other paths, shows no dialog 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
