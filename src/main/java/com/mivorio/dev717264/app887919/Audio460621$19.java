/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460621$19
  implements Runnable
{
  final Audio460621 audio;

  Audio460621$19(Audio460621 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
