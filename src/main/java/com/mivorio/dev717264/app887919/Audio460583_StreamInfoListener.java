/*
 * Sends fetched track info for one item to the screen, first saving the item's uri to lastBadHtml
 * when the result is the TrackMetadata.empty() object.
 */
package com.mivorio.dev717264.app887919;

final class Audio460583_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460583 audio;
    final AudioItem item;

    Audio460583_StreamInfoListener(Audio460583 audio, AudioItem audioitem)
    {
                // The explicit super() only calls Object's constructor and has no effect beyond
                // the implicit call.
                super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, trackmetadata);
    }
}
