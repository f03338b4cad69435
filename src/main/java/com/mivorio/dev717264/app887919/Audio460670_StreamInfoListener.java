/*
 * Listener that Audio460670 makes per item for stream lookups. A failure is detected by reference
 * equality with TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460670, AudioItem

final class Audio460670_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460670 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri as lastBadHtml, so it is not asked again.
        if(trackmetadata == TrackMetadata.empty())
            owner.lastBadHtml = item.uri;
        // Runs for every result, including after a failure was recorded, with the item this
        // listener was built for.
        owner.showTrackInfo(item, trackmetadata);
    }

    Audio460670_StreamInfoListener(Audio460670 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
