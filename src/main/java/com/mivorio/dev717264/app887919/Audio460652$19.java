/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460652$19
  implements Runnable
{
  final Audio460652 owner;

  Audio460652$19(Audio460652 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
