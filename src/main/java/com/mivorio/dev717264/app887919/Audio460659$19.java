/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast (duration 1).
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460659$19
  implements Runnable
{
  final Audio460659 this$0;

  Audio460659$19(Audio460659 audio)
  {
    this.this$0 = audio;
  }

  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
