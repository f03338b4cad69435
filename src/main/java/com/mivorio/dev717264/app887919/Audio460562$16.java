/*
 * Passes a metadata result for one AudioItem to Audio460562.showTrackInfo, and on error codes -3
 * or -1 keeps the error text in the outer object's lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460562$16 implements com.mivorio.dev717264.app887919.TrackLoader.ResultListener
{
    final Audio460562 outer;
    final AudioItem item;

    Audio460562$16(Audio460562 audio460562, AudioItem audioitem)
    {
        outer = audio460562;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio460562.showTrackInfo(outer, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
