/*
 * Listener that Audio460666 builds per item for stream lookups. The == check against
 * TrackMetadata.empty() compares references, so only that exact object counts as a failure.
 */
package com.mivorio.dev717264.app887919;

final class Audio460666_StreamInfoListener implements TrackInfoTask.Listener
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666_StreamInfoListener(Audio460666 parentObject, AudioItem audioItem)
	{
		activity = parentObject;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if(trackMetadata == TrackMetadata.empty())
			activity.lastBadHtml = audioItem.uri;
		activity.showTrackInfo(audioItem, trackMetadata);
	}
}
