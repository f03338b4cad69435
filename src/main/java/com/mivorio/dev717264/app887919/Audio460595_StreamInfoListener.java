/*
 * Holds one activity and one item. Every result, including the failure marker, goes to
 * showTrackInfo after the optional lastBadHtml update.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards a metadata result for the given item to Audio460595.
 */
final class Audio460595_StreamInfoListener
    implements TrackInfoTask.Listener
{

    Audio460595_StreamInfoListener(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure records the item's uri in lastBadHtml, so it is not asked again.
        if(trackmetadata == TrackMetadata.empty())
            audio.lastBadHtml = item.uri;
        // The identity test above uses ==, so only the object empty() returns is treated as a
        // failure.
        audio.showTrackInfo(item, trackmetadata);
    }

    final Audio460595 audio;
    final AudioItem item;
}
