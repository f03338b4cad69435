/*
 * Forwards one item's metadata result to Audio460625.showTrackInfo, first setting lastBadHtml to
 * the item's uri when the result is TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

final class Audio460625_StreamInfoListener
	implements TrackInfoTask.Listener
{

	final Audio460625 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		// A failure records the item's uri in lastBadHtml, so it is not asked again.
		if (trackmetadata == TrackMetadata.empty())
			owner.lastBadHtml = item.uri;
		// Runs on both branches; the check above compares references.
		owner.showTrackInfo(item, trackmetadata);
	}

	Audio460625_StreamInfoListener(Audio460625 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
}
