/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    private Audio460671 owner;
    
    UnableToGetTrackInfoRunnable(final Audio460671 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
