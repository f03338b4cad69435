package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670$16
    implements TrackLoader.ResultListener
{

    final Audio460670 this$0;
    final AudioItem val$item;

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the message as lastErrorHtml. Any other failure code is
        // ignored here.
        if(i == -3 || i == -1)
            this$0.lastErrorHtml = s;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio460670.access$3100(this$0, val$item, trackmetadata);
    }

    Audio460670$16(Audio460670 audio460670, AudioItem audioitem)
    {
        this$0 = audio460670;
        val$item = audioitem;
    }
}
