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
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
