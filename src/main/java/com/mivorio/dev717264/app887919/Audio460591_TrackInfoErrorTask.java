/*
 * Runnable bound to one Audio460591. It removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast, changing no track fields.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460591_TrackInfoErrorTask implements Runnable {
   final Audio460591 outer;

   Audio460591_TrackInfoErrorTask(Audio460591 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
