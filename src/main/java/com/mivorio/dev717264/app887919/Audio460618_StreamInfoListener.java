/*
 * Hands one item's TrackInfoTask result to Audio460618.showTrackInfo. It records the item's uri
 * first when the result is the TrackMetadata.empty() instance, compared by reference.
 */
package com.mivorio.dev717264.app887919;

final class Audio460618_StreamInfoListener
        implements
            TrackInfoTask.Listener {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618_StreamInfoListener(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        // This call sits outside the braceless if, so it runs for every result.
        activity.showTrackInfo(item, trackmetadata);
    }
}
