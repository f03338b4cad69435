/*
 * Closes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460680$19
  implements Runnable
{
  final Audio460680 this$0;

  Audio460680$19(Audio460680 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
