/*
 * Reports a failed track info fetch with a long toast after dropping dialog 3; showingTrackInfo
 * keeps whatever value it had.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460586_TrackInfoErrorTask
implements Runnable
{
final Audio460586 outer;


     Audio460586_TrackInfoErrorTask( Audio460586 uARLib) {
   super();
	outer = uARLib;}
    @Override
    public final void run()
    {
        // This removes dialog 3 and shows a toast. The track fields stay unchanged.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    
	}

}
