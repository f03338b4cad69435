/*
 * Removes dialog 3 and shows a message that the track info could not be fetched.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460693$19
    implements Runnable
{

    final Audio460693 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio460693$19(Audio460693 loadmusic)
    {
        audio = loadmusic;
    }
}
