/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460701_ErrorToastRunnable implements Runnable {
  final Audio460701 owner;

  Audio460701_ErrorToastRunnable(Audio460701 owner) {
    this.owner = owner;
  }

    @Override
    public final void run() {
owner.removeDialog(3); Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();     }
}
