package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460577_TrackInfoErrorTask implements Runnable {
    final Audio460577 this$0;

    Audio460577_TrackInfoErrorTask(Audio460577 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Only the dialog is dropped. No track info fields change, and showingTrackInfo keeps its value.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
