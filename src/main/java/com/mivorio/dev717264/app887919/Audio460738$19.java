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
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
