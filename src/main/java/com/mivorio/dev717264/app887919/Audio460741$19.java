/*
 * Closes dialog 3 on Audio460741 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460741$19 implements Runnable {
    final Audio460741 this$0;
    
    Audio460741$19(final Audio460741 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
