/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460601$19  implements Runnable { 

    final Audio460601 activity;

    Audio460601$19(Audio460601 audio460601) {
	  activity = audio460601;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
