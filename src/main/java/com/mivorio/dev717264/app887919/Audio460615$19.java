/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the Audio460615 instance as its context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460615$19 implements Runnable {
   final Audio460615 audio;
   
   Audio460615$19(Audio460615 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
