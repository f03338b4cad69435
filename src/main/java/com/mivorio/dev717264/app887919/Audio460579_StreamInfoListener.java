/*
 * Passes fetched track info for one item to the screen's showTrackInfo, first recording the item's
 * uri in lastBadHtml if the result is the TrackMetadata.empty() object, compared by reference.
 */
package com.mivorio.dev717264.app887919;

final class Audio460579_StreamInfoListener implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579_StreamInfoListener(Audio460579 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		// A failure stores the item's uri as lastBadHtml, so it is not asked again.
		if (trackMetadata == TrackMetadata.empty()) { activity.lastBadHtml = item.uri; }
		activity.showTrackInfo(item, trackMetadata);
	}
}
