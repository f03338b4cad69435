package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    private Audio460671 this$0;
    
    UnableToGetTrackInfoRunnable(final Audio460671 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of the info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
