/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

    final class Audio460578$19 implements Runnable {
        final Audio460578 activity;

        Audio460578$19(Audio460578 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
