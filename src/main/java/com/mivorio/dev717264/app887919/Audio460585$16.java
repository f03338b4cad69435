/*
 * Listener that passes one AudioItem's track-info lookup result back to the owning Audio460585,
 * and on failure records the failure text for only two codes.
 */
package com.mivorio.dev717264.app887919;

// Referenced classes of package com.mivorio.dev717264.app887919:
//            Audio460585, AudioItem

final class Audio460585$16
    implements LastFmClient.ResultListener
{

    final Audio460585 outer;
    final AudioItem item;

    Audio460585$16(Audio460585 audio460585, AudioItem audioitem)
    {
        outer = audio460585;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(LastFmTrackInfo trackInfo)
    {
        outer.onLastFMTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Any other failure code leaves lastBadHtml as it was.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
