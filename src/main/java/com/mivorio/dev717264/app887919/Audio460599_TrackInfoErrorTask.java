/*
 * Runnable holding only its Audio460599. Its run removes dialog 3 before showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460599_TrackInfoErrorTask
  implements Runnable
{
  final Audio460599 audio;

  Audio460599_TrackInfoErrorTask(Audio460599 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // No track info fields change.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
