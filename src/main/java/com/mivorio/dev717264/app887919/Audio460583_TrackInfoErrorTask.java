/*
 * Handles a failed track info fetch: it changes no track info field, leaves showingTrackInfo as it
 * was and uses the screen as the toast's Context.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460583_TrackInfoErrorTask implements Runnable {
    final Audio460583 audio;

    Audio460583_TrackInfoErrorTask(Audio460583 audio)
    {
                super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // On failure, dialog 3 is removed and a long toast is shown instead of dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
