/*
 * Hands one AudioItem's metadata result to Audio460627.showTrackInfo, after storing the item's uri
 * in lastBadHtml when the result is TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

final class Audio460627_StreamInfoListener
    implements TrackInfoTask.Listener
{

	final Audio460627 audio;
    final AudioItem item;

    Audio460627_StreamInfoListener(Audio460627 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri, so it is not asked again.
        if(trackmetadata == TrackMetadata.empty())
        {
        	audio.lastBadHtml = item.uri;
        }
        // Called for every result, empty or not.
        audio.showTrackInfo(item, trackmetadata);
    }
}
