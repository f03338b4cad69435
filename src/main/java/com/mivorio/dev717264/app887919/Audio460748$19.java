/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460748$19 implements Runnable {
    final Audio460748 this$0;
    
    Audio460748$19(Audio460748 audio) {
        this$0 = audio;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
