/*
 * Reports a failed track-info lookup on Audio460674.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Failure path: closes the same dialog as the info runnables, then shows a toast.
 */
final class Audio460674_TrackInfoErrorTask
  implements Runnable
{

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The text comes from the unable_to_get_track_info string resource and is shown for
    // Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio460674_TrackInfoErrorTask(Audio460674 audio)
  {
	  this.outer = audio;
  }
  final Audio460674 outer;
}
