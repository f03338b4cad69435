/*
 * Failure path of the lookup. It removes dialog 3 and shows a long toast, changing no track-info
 * field.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460752_TrackInfoErrorTask
    implements Runnable
{

    Audio460752_TrackInfoErrorTask(Audio460752 audio460752)
    {
        audio = audio460752;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio460752 audio;
}
