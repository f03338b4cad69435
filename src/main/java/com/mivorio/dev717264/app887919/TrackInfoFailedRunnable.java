/*
 * Runnable for Audio460646 that removes dialog 3, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable( final Audio460646 activity )
    {
        this.outer = activity;
    }

    public final void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    final Audio460646 outer;
}
