/*
 * A Runnable used when a track-info lookup fails on Audio460717. It removes dialog 3 and shows a
 * long unable_to_get_track_info toast, setting no track-info field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio460717_TrackInfoErrorTask implements Runnable {
   final Audio460717 activity;

   Audio460717_TrackInfoErrorTask(Audio460717 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
