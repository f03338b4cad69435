/*
 * Forwards a metadata lookup result to the activity: on success it shows track info for the
 * captured item, and on a bad response it keeps the raw HTML for two error codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460617$16 implements TrackMetadataClient.ResultListener
{
	final Audio460617 activity;
	final AudioItem item;
	
	Audio460617$16(final Audio460617 activity,
			final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
    	activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onBadResponse(final String html,
    		final int errorCode)
    {
    	// Keep the raw response for these error codes
		if (errorCode == -3
				|| errorCode == -1)
		{
			// Other error codes drop the response and leave any earlier stored HTML in place.
			activity.lastBadHtml = html;
		}
    }
}
