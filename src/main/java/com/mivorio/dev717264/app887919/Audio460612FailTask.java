/*
 * Runnable that ends a failed track-info request: it removes dialog 3 on the owner and shows a
 * long toast saying the track info could not be got.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460612FailTask implements Runnable {
    final Audio460612 owner;

    Audio460612FailTask(Audio460612 audio460612) {
        owner = audio460612;
    }
    
    @Override
    public final void run() {
        //remove the wait dialog
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
