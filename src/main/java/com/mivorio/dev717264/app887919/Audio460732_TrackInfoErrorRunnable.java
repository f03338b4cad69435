/*
 * Failure callback for screen 460732's track-info lookup. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the activity's trackInfo fields unchanged.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460732_TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio460732 audio;

  Audio460732_TrackInfoErrorRunnable(Audio460732 audio)
  {
    this.audio = audio; }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is removed in every track-info outcome, here before the toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
