/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460712$19 implements Runnable
{
    final Audio460712 this$0;
    Audio460712$19(Audio460712 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
