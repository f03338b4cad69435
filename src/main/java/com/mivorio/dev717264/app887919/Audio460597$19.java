/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460597$19
  implements Runnable
{
  final Audio460597 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio460597$19(Audio460597 audio460597)
  {
    this$0 = audio460597;
  }
}
