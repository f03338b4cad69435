/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string,
 * with Audio460679 as the Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460679$19 implements Runnable
{
    final Audio460679 audio;

    Audio460679$19(Audio460679 audio2)
    {
        audio = audio2;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
