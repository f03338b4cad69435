/*
 * Runs when track info cannot be obtained and changes none of the activity's track-info fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460637_TrackInfoErrorTask implements java.lang.Runnable
{
	final Audio460637 activity;

    Audio460637_TrackInfoErrorTask(Audio460637 activity)
    {
        super();
this.activity = activity;
        
    }

    /**
     * Removes dialog 3 and reports the failure with a toast instead of a track info dialog.
     */
    @Override
    public final void run()
    {
activity.removeDialog(3);
        // The toast uses the activity as its Context and the long duration, and dialog 2 is never
        // opened on this path.
        android.widget.Toast.makeText(activity, com.mivorio.dev717264.app887919.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
