package com.mivorio.dev717264.app887919;

/**
 * Forwards a metadata result for the given item to Audio460595.
 */
final class Audio460595$16
    implements TrackLoader.ResultListener
{

    Audio460595$16(Audio460595 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio460595.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are recorded in lastErrorMessage; other errors are dropped.
        if(i == -3 || i == -1)
            audio.lastErrorMessage = s;
    }

    final Audio460595 audio;
    final AudioItem item;
}
