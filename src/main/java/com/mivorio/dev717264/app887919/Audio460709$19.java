/*
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track info
 * could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460709$19
    implements Runnable
{

    final Audio460709 this$0;

    Audio460709$19(Audio460709 audio460709)
    {
        this$0 = audio460709;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
