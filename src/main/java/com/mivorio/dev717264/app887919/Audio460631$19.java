/*
 * Runnable that removes dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * using Audio460631 as the context.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.widget.Toast;

final class Audio460631$19 implements Runnable {
    final Audio460631 outer;

    Audio460631$19(Audio460631 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Context context = outer;
        Toast toast = Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
