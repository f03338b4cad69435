/*
 * Forwards each lookup result for the captured AudioItem to Audio460697.showTrackInfo, and stores
 * the uri before forwarding only when the result is the empty metadata.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives stream info for one AudioItem on behalf of Audio460697.
 */
final class Audio460697_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697_StreamInfoListener(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failed lookup keeps the item's uri, so it is not asked again.
        if (metadata == TrackMetadata.empty())
            owner.lastBadHtml = audioItem.uri;
        owner.showTrackInfo(audioItem, metadata);
    }
}
