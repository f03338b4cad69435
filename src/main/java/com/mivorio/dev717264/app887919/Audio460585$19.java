/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460585

final class Audio460585$19
    implements Runnable
{

    final Audio460585 outer;

    Audio460585$19(Audio460585 audio460585)
    {
        outer = audio460585;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
