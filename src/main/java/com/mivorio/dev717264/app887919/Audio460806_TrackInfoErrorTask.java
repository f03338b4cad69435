package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460806_TrackInfoErrorTask implements Runnable {
    final Audio460806 this$0;

    Audio460806_TrackInfoErrorTask(Audio460806 audio460806) {
        this.this$0 = audio460806;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
