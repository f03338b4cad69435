/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast with duration 1,
 * Toast's long length.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460562$19 implements Runnable
{
    final Audio460562 outer;

    Audio460562$19(Audio460562 audio460562)
    {
        outer = audio460562;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
