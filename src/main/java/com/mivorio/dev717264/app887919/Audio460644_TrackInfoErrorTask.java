/*
 * Handles a failed lookup with a long toast using this activity as the Context. It changes no
 * track-info field or flag.
 */
package com.mivorio.dev717264.app887919;

import android.widget.Toast;

final class Audio460644_TrackInfoErrorTask implements Runnable
    {        final Audio460644 audio;

        Audio460644_TrackInfoErrorTask(Audio460644 audio) {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Dismisses dialog 3 and reports the failure instead of showing dialog 2.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
