/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460630$19
    implements Runnable
{

    Audio460630$19(Audio460630 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio460630 audio;
}
