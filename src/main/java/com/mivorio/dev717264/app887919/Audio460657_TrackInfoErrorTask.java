/*
 * Error Runnable for the Audio460657 screen; it removes dialog 3, then shows a long toast with
 * R.string.unable_to_get_track_info.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460657_TrackInfoErrorTask
  implements Runnable
{
  final Audio460657 audio;

  Audio460657_TrackInfoErrorTask(Audio460657 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
