/*
 * Stream-info callback for one Audio460566 item. Only the exact instance TrackMetadata.empty()
 * returns counts as a failure, since the check is by reference; every result is shown afterwards.
 */
package com.mivorio.dev717264.app887919;

final class Audio460566_StreamInfoListener
implements TrackInfoTask.Listener
{

    Audio460566_StreamInfoListener(Audio460566 audio, AudioItem ai)
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackMetadata mdCopy)
    {
        // A failure keeps the item's uri in owner.lastBadHtml, so it is not asked again.
        if(mdCopy == TrackMetadata.empty())
            owner.lastBadHtml = item.uri;
        owner.showTrackInfo(item, mdCopy);
    }

    /**
     * Declared after the constructor that sets them; as final fields they are assigned exactly
     * once there.
     */
    final Audio460566 owner;
    final AudioItem item;
}
