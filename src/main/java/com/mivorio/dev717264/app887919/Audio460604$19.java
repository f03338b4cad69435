/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast on the given activity.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460604$19 implements Runnable
{
   final Audio460604 activity;

   Audio460604$19(Audio460604 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
