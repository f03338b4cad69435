/*
 * Receives the outcome of a track-metadata request for one AudioItem on behalf of an Audio460626
 * instance, passing a result on to Audio460626.access$3100 together with the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460626$16 implements TrackLoader.ResultListener
{
    Audio460626$16(final Audio460626 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio460626.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message s in lastBadHtml; any other code is dropped.
        switch(i)
        {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
        }
    }

    final Audio460626 audio;
    final AudioItem item;
}
