/*
 * Receives a metadata lookup result for one AudioItem and forwards it to the activity's
 * showTrackInfo. If the result is the instance returned by TrackMetadata.empty(), it first stores
 * the item's uri in the activity's lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows metadata for one audio item in the activity, or records the URL that failed.
 */
final class Audio460637_StreamInfoListener implements TrackInfoTask.Listener
{
	final Audio460637 activity;
	
    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637_StreamInfoListener(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * The test uses reference equality, so only that exact instance counts; null or any other
     * TrackMetadata is passed on without touching lastBadHtml.
     */
    @Override
    public final void onTrackInfo(TrackMetadata stationInfo)
    {
        // A failure records the item's uri in lastBadHtml, so it is not asked again.
        if(stationInfo == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        // The empty instance is forwarded as well, so showTrackInfo runs on every call.
        activity.showTrackInfo(item, stationInfo);
    }
}
