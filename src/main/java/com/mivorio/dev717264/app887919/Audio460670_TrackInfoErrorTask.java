package com.mivorio.dev717264.app887919;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670

final class Audio460670_TrackInfoErrorTask
    implements Runnable
{

    final Audio460670 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio460670_TrackInfoErrorTask(Audio460670 audio460670)
    {
        this$0 = audio460670;
    }
}
