/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the held
 * Audio460779 as the Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460779$19 implements Runnable {
    final Audio460779 audio;

    Audio460779$19(final Audio460779 audio) {
        this.audio = audio;
    }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
