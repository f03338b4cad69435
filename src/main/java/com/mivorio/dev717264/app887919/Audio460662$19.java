/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460662$19 implements Runnable
{
    final Audio460662 outer;
    
    Audio460662$19(final Audio460662 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
