/*
 * Runnable holding only the Audio460595 it was made for. It assigns no track fields, so the
 * activity keeps whatever values they held before.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast instead of the info dialog.
 */
final class Audio460595_TrackInfoErrorTask
    implements Runnable
{

    Audio460595_TrackInfoErrorTask(Audio460595 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio460595 audio;
}
