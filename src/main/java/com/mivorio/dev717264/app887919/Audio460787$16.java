/*
 * Handles track-loading results for an Audio460787 instance and a given AudioItem: loaded metadata
 * goes to Audio460787.access$3100, and some string results are stored in lastHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460787$16 implements TrackLoader.ResultListener
{
    final Audio460787 outer;
    final AudioItem item;

    Audio460787$16(Audio460787 audio460787, AudioItem audioitem)
    {
        super();
        outer = audio460787;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        Audio460787.access$3100(outer, item, trackmetadata);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only result codes -3 and -1 store s; any other code is ignored.
        if(i != -3 && i != -1)
            return;
        outer.lastHtml = s;
    }
}
