/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owning Audio460581 as the Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460581$19 implements Runnable {
	final Audio460581 this$0;

	Audio460581$19(Audio460581 aThis) {
        this.this$0 = aThis;
    }

	@Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
