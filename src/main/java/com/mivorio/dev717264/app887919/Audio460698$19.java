package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460698$19 implements Runnable {
  final Audio460698 audio;

  Audio460698$19(Audio460698 audio) { this.audio = audio; }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast saying that track info could not be fetched.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
