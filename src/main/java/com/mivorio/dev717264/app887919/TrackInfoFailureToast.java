/*
 * Shows the failure when track info cannot be fetched: it removes the owner's dialog 3 and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final Audio460771 owner;

    TrackInfoFailureToast(Audio460771 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
