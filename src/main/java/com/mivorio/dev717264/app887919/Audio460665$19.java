/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460665$19 implements Runnable {
   final Audio460665 audio;

   Audio460665$19(Audio460665 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
