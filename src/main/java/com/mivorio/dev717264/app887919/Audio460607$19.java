/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, since a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460607$19 implements Runnable {
    final /* synthetic */ Audio460607 this$0;
    
    Audio460607$19(final Audio460607 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
