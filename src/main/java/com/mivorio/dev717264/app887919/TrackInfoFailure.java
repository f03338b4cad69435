/*
 * Run when track info cannot be fetched: it removes the activity's dialog 3 and shows a long toast
 * with the failure message.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
  final Audio460589 audio;

  TrackInfoFailure(Audio460589 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
