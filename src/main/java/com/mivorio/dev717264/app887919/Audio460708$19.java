package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be found.
 */
final class Audio460708$19 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460708 self;

     Audio460708$19(com.mivorio.dev717264.app887919.Audio460708 self) {
        this.self = self;
     }

	@Override
	public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open behind the message.
        self.removeDialog(3);
        Toast.makeText(self,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
