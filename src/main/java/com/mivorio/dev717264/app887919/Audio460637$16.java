package com.mivorio.dev717264.app887919;

/**
 * Shows metadata for one audio item in the activity, or records the URL that failed.
 */
final class Audio460637$16 implements TrackLoader.ResultListener
{
	final Audio460637 activity;
	
    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637$16(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata stationInfo)
    {
        activity.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String urlString, int responseCode)
    {
        // Only codes -3 and -1 record the failing URL. Other errors leave mLastFailedHtml
        // unchanged.
        if(responseCode == -3 || responseCode == -1)
            activity.mLastFailedHtml = urlString;
    }
}
