/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
   final Audio460738 owner;

   UnableToGetInfoRunnable(Audio460738 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
