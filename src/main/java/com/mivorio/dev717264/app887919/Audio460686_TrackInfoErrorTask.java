package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460686_TrackInfoErrorTask implements Runnable {
    final Audio460686 this$0;
    
    Audio460686_TrackInfoErrorTask(final Audio460686 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, so the message stays up for the longer standard duration.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
