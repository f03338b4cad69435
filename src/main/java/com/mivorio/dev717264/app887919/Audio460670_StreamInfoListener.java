package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460670 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri as lastBadHtml, so it is not asked again.
        if(trackmetadata == TrackMetadata.empty())
            this$0.lastBadHtml = val$item.uri;
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    Audio460670_StreamInfoListener(Audio460670 audio460670, AudioItem audioitem)
    {
        this$0 = audio460670;
        val$item = audioitem;
    }
}
