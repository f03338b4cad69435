/*
 * Runnable that removes dialog 3 on an Audio460626 instance and shows a toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460626$19
    implements Runnable
{

    Audio460626$19(Audio460626 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio460626 audio;
}
