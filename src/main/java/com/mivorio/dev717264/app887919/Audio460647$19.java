/*
 * Removes dialog 3 on Audio460647 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460647$19 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460647 this$0;
    
    Audio460647$19(final com.mivorio.dev717264.app887919.Audio460647 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
