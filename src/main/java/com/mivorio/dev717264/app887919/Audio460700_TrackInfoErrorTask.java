/*
 * Runnable for a failed Audio460700 lookup: it removes dialog 3, then builds and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460700_TrackInfoErrorTask implements Runnable {
final Audio460700 audio;

Audio460700_TrackInfoErrorTask(Audio460700 a) {
    audio = a;
}
@Override
public final void run() {
    audio.removeDialog(3);
    Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
}
}
