/*
 * Listener for one AudioItem's metadata request: it passes fetched metadata to
 * Audio460679.showTrackInfo and stores the error string in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460679$16 implements TrackMetadataFetcher.ResultListener
{
    final Audio460679 audio;
    final AudioItem item;

    Audio460679$16(Audio460679 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }
}
