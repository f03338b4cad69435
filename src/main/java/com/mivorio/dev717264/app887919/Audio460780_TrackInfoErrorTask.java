package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/* anonymous class */
final class Audio460780_TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio460780 this$0;

    Audio460780_TrackInfoErrorTask(Audio460780 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
