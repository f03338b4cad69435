/*
 * Passes the result of a metadata load for one AudioItem back to its Audio460693, and keeps the
 * error data in lastBadHtml only when the response code is -3 or -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460693$16
    implements TrackLoader.ResultListener
{

    final Audio460693 audio;
    final AudioItem item;

    @Override
    public final void onError(String errorData, int responseCode)
    {
        if(responseCode == -3 || responseCode == -1)
        {
            audio.lastBadHtml = errorData;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        audio.onTrackMetadataLoaded(item, trackMetadata);
    }

    Audio460693$16(Audio460693 loadmusic, AudioItem audioitem)
    {
        audio = loadmusic;
        item = audioitem;
    }
}
