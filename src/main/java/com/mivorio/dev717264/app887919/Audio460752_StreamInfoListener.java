/*
 * Handles one item's lookup result. An empty result, compared by reference with ==, stores the
 * item's uri in lastBadHtml, and the result always goes on to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460752_StreamInfoListener
    implements TrackInfoTask.Listener
{

    Audio460752_StreamInfoListener(Audio460752 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            audio.lastBadHtml = item.uri;
        audio.showTrackInfo(item, trackmetadata);
    }

    final Audio460752 audio;
    final AudioItem item;
}
